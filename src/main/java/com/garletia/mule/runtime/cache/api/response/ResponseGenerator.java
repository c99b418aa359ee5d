package com.garletia.mule.runtime.cache.api.response;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A response generator creates an new muleEvent to be returned from the caching strategy.
 * 
 * @deprecated this API is deprecated for removal.
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface ResponseGenerator {

  /**
   * Creates an event response based on an event and a cache response.
   * 
   * @param event event to use as the base to create the response.
   * @param cachedResponse response to be used.
   * 
   * @return The result of the caching strategy.
   */
  CoreEvent create(CoreEvent event, CoreEvent cachedResponse);
}
