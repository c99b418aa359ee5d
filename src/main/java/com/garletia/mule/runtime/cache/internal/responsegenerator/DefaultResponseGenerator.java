/*
 * Builds the reply from the requester's event, keeping its context and variables, with only the
 * message replaced by the cached response's.
 */
package com.garletia.mule.runtime.cache.internal.responsegenerator;

import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Answers the requester's event with the message of the cached response.
 */
public class DefaultResponseGenerator implements ResponseGenerator {

  @Override
  public CoreEvent create(CoreEvent event, CoreEvent cachedResponse) {
    return CoreEvent.builder(event).message(cachedResponse.getMessage()).build();
  }
}
