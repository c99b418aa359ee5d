package com.garletia.mule.runtime.cache.api;

/**
 * Caching strategy that allows invalidation
 * 
 * @deprecated this API is deprecated for removal.
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface InvalidatableCachingStrategy {

  /**
   * Invalidates the whole cache
   */
  void invalidate();

  /**
   * Invalidates the entry for a given key
   */
  void invalidate(String key) throws InvalidateCacheException;

}
