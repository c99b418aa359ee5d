// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each dispatched notification, on the dispatching thread, to every listener registered for its type.
 */
public class NotificationDispatcher {

  private final List<Registration<?>> registrations = new CopyOnWriteArrayList<>();

  public <T extends CustomNotification> void registerListener(CustomNotificationListener<T> listener,
                                                              Class<T> notificationType) {
    registrations.add(new Registration<>(listener, notificationType));
  }

  public void dispatch(CustomNotification notification) {
    for (Registration<?> registration : registrations) {
      registration.deliver(notification);
    }
  }

  private static final class Registration<T extends CustomNotification> {

    private final CustomNotificationListener<T> listener;
    private final Class<T> notificationType;

    private Registration(CustomNotificationListener<T> listener, Class<T> notificationType) {
      this.listener = listener;
      this.notificationType = notificationType;
    }

    private void deliver(CustomNotification notification) {
      if (notificationType.isInstance(notification)) {
        listener.onNotification(notificationType.cast(notification));
      }
    }
  }
}
