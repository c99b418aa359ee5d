// Stand-in for the host runtime: reactor operators.
package org.mule.runtime.core.internal.util.rx;

import java.util.function.BiConsumer;
import java.util.function.Function;

import reactor.core.publisher.SynchronousSink;

public final class Operators {

  private Operators() {}

  /**
   * A {@code handle} operator that maps each value and emits nothing for a null result.
   */
  public static <T, R> BiConsumer<T, SynchronousSink<R>> nullSafeMap(Function<T, R> mapper) {
    return (value, sink) -> {
      R result = mapper.apply(value);
      if (result != null) {
        sink.next(result);
      }
    };
  }
}
