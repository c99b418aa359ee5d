package com.garletia.mule.runtime.cache.api.key;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A key generator creates a key from an event
 * 
 * @deprecated this API is deprecated for removal.
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface MuleEventKeyGenerator {

  /**
   * Generate a key based on the event information.
   * 
   * @param event event to use to generate the key.
   * 
   * @return The key based on the given event information.
   */
  String generateKey(CoreEvent event);

}
