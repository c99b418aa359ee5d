// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.notification;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * What a notification about an event carries: the event.
 */
public final class EnrichedNotificationInfo {

  private final CoreEvent event;

  private EnrichedNotificationInfo(CoreEvent event) {
    this.event = event;
  }

  /**
   * @param exception the failure involved, if any; not kept by this stand-in
   * @param component the component involved, if any; not kept by this stand-in
   */
  public static EnrichedNotificationInfo createInfo(CoreEvent event, Exception exception, Object component) {
    return new EnrichedNotificationInfo(event);
  }

  public CoreEvent getEvent() {
    return event;
  }
}
