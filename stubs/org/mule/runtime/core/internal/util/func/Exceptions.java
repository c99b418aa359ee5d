// Stand-in for the host runtime: lets lambdas that throw checked exceptions run as plain functions.
package org.mule.runtime.core.internal.util.func;

import java.util.function.Consumer;
import java.util.function.Function;

public final class Exceptions {

  private Exceptions() {}

  @FunctionalInterface
  public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;
  }

  @FunctionalInterface
  public interface CheckedConsumer<T> {

    void accept(T t) throws Exception;
  }

  /**
   * A checked exception leaves the function wrapped so that reactor's {@code Exceptions.unwrap} gives it back.
   */
  public static <T, R> Function<T, R> checkedFunction(CheckedFunction<T, R> function) {
    return t -> {
      try {
        return function.apply(t);
      } catch (Exception e) {
        throw reactor.core.Exceptions.propagate(e);
      }
    };
  }

  public static <T> Consumer<T> checkedConsumer(CheckedConsumer<T> consumer) {
    return t -> {
      try {
        consumer.accept(t);
      } catch (Exception e) {
        throw reactor.core.Exceptions.propagate(e);
      }
    };
  }
}
