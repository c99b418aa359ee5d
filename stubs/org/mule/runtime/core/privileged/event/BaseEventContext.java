// Stand-in for the host runtime: the context the host's events are created with.
package org.mule.runtime.core.privileged.event;

import org.mule.runtime.api.event.EventContext;

public interface BaseEventContext extends EventContext {

  /**
   * Marks the processing of this context as successfully finished.
   */
  void success();
}
