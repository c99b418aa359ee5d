/*
 * Builds a fresh event from the given context carrying only the original's message and variables;
 * nothing else the original holds is carried over.
 */
package com.garletia.mule.runtime.cache.internal.eventcopier;

import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Copies the message and variables of an event into a new event bound to the given context, which may be null.
 */
public class DefaultMuleEventCopier implements MuleEventCopier {

  @Override
  public CoreEvent createEventCopy(CoreEvent originalCopy, EventContext context) {
    return CoreEvent.builder(context).message(originalCopy.getMessage()).variables(originalCopy.getVariables()).build();
  }
}
