package com.garletia.mule.runtime.bti.api.messaging;

import com.garletia.mule.runtime.bti.api.jms.JmsConnectionConfig;

/**
 * The settings of a Jakarta Messaging connector that the BTI decorator reads. They are the JMS connector's settings:
 * name, credentials, max idle time and pool sizes.
 */
public interface MessagingConnectionConfig extends JmsConnectionConfig {
}
