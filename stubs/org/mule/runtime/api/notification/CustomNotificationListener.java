// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.notification;

public interface CustomNotificationListener<T extends CustomNotification> {

  void onNotification(T notification);

  /**
   * @return whether handling a notification may block the thread that dispatches it
   */
  boolean isBlocking();
}
