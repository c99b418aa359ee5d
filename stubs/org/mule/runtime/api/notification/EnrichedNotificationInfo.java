// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.notification;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * What a notification about an event carries: the event, and the exception and component involved, if any.
 */
public final class EnrichedNotificationInfo {

  private final CoreEvent event;
  private final Exception exception;
  private final Object component;

  private EnrichedNotificationInfo(CoreEvent event, Exception exception, Object component) {
    this.event = event;
    this.exception = exception;
    this.component = component;
  }

  public static EnrichedNotificationInfo createInfo(CoreEvent event, Exception exception, Object component) {
    return new EnrichedNotificationInfo(event, exception, component);
  }

  public CoreEvent getEvent() {
    return event;
  }

  public Exception getException() {
    return exception;
  }

  public Object getComponent() {
    return component;
  }
}
