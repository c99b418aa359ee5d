/*
 * Keeps cached response events in a concurrent map under the string keys handed to store and
 * retrieve, which implement the base class's storage. The two invalidate methods either clear
 * every entry or drop one key.
 */
package com.garletia.mule.runtime.cache.internal;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.cache.api.InvalidateCacheException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Caching strategy that keeps the response copies in memory by key. Join it to the host with
 * {@code LifecycleUtils.initialiseIfNeeded(strategy, true, muleContext)}, then start it.
 */
public class InMemoryCachingStrategy extends AbstractCachingStrategy {

  /**
   * ConcurrentHashMap throws on a null key or value, which is why invalidate checks for a null key
   * itself and turns it into the module's exception.
   */
  private final Map<String, CoreEvent> cache = new ConcurrentHashMap<>();

  @Override
  protected void store(String key, CoreEvent event) {
    cache.put(key, event);
  }

  @Override
  protected CoreEvent retrieve(String key) {
    return cache.get(key);
  }

  @Override
  public void invalidate() {
    cache.clear();
  }

  @Override
  public void invalidate(String key) throws InvalidateCacheException {
    if (key == null) {
      throw new InvalidateCacheException(createStaticMessage("Cannot invalidate the cache entry of a null key"));
    }
    // Removing a key that is absent does nothing.
    cache.remove(key);
  }
}
