package com.garletia.mule.runtime.cache.api.response;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A MuleEventCopier is use to create a event copy from a original event for a given context.
 * 
 * @deprecated this API is deprecated for removal.
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface MuleEventCopier {

  /**
   * Creates a event copy for a given originalCopy and context.
   * 
   * @param originalCopy copy to use the information to create the new copy.
   * @param context {@link EventContext} for the new copy.
   */
  CoreEvent createEventCopy(CoreEvent originalCopy, EventContext context);

}
