package com.garletia.mule.runtime.module.batch.api.notification;

import org.mule.runtime.api.notification.CustomNotificationListener;

/**
 * A listener of batch notifications. Users may create custom listeners of batch events by implementing this interface.
 */
public interface BatchNotificationListener extends CustomNotificationListener<BatchNotification> {

  @Override
  default boolean isBlocking() {
    // Listeners report themselves as non-blocking unless an implementation overrides this.
    return false;
  }
}
