package com.garletia.mule.runtime.cache.api;

import com.garletia.mule.runtime.cache.internal.AbstractCachingStrategy;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.internal.util.func.Exceptions;
import org.mule.runtime.core.internal.util.rx.Operators;

import reactor.core.publisher.Flux;

/**
 *
 * Used by Caching scopes to transform a processor to treat it a caching scope
 * @deprecated this API is deprecated for removal.
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface CachingStrategy {

  /**
   *
   * Use this method instead of a cast to ensure that, on Java 21 or later, only internal implementations are used.
   *
   * @param cachingStrategy The implementation that should not be used directly.
   * @return The caching strategy, if it could be used to represent the caching required.
   */
  static CachingStrategy checkInternalUse(CachingStrategy cachingStrategy) {
    // Returns its argument unchanged. The check can only throw; it never converts or wraps.
    doCheckInternalUse(cachingStrategy, CachingStrategy.class.getName());
    return cachingStrategy;
  }

  /**
   *
   * Use this method instead of a cast to ensure that, on Java 21 or later, only internal implementations are used.
   *
   * @param cachingStrategy The implementation that should not be used directly.
   * @return The caching strategy, if it could be used to represent the caching required.
   */
  static InvalidatableCachingStrategy checkInternalUse(InvalidatableCachingStrategy cachingStrategy) {
    doCheckInternalUse(cachingStrategy, InvalidatableCachingStrategy.class.getName());
    return cachingStrategy;
  }

  /**
   * Before Java 21 any implementation passes, including null. From Java 21 on, anything not
   * extending AbstractCachingStrategy, null included, throws UnsupportedOperationException,
   * because instanceof is false for null.
   */
  private static void doCheckInternalUse(Object cachingStrategy, String className) {
    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_21)) {
      if (!(cachingStrategy instanceof AbstractCachingStrategy)) {
        throw new UnsupportedOperationException("`" + className + "` is for internal use only.");
      }
    }
  }

  /**
   * Executes the {@code messageProcessor} with the request from the {@code muleEvent} with caching. If a caching strategy has a
   * key for the output of the processor in {@code muleEvent} then it does not executed and instead executes the rest of the
   * pipeline with the response from the cache; otherwise, it will execute the {@code messageProcessor} to get the response body,
   * generate a key from {@code muleEvent} and store the response keyed by that key.
   *
   * @param muleEvent the muleEvent to be processed
   * @param messageProcessor The Processor to be executed before calling {@code next}. If the {@code messageProcessor} does not
   *        executed because there is a value in cache for the key of the request muleEvent the {@code messageProcessor} will not
   *        be executed.
   * @return the resulting event.
   */
  CoreEvent process(CoreEvent muleEvent, Processor messageProcessor) throws MuleException;

  /**
   * Transforms a processor to be used in a caching scope.
   * 
   * @param processor Processor to be transformed
   * @return Transformed reactive processor
   */
  default ReactiveProcessor transformProcessor(Processor processor) {
    // Each event goes through the blocking process call. Reactor forbids emitting null, so a null
    // result is handled by nullSafeMap. checkedFunction lets the checked MuleException from
    // process leave the lambda.
    return publisher -> Flux.from(publisher)
        .handle(Operators.nullSafeMap(Exceptions.checkedFunction(request -> process(request, processor))));
  }

}
