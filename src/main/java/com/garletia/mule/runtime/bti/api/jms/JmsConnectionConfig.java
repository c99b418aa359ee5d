/*
 * Implemented by the connector. The name, credentials, idle time and pool bounds are read when the
 * decorator builds the Bitronix pool, one pool per connector name.
 */
package com.garletia.mule.runtime.bti.api.jms;

/**
 * The settings of a JMS connector that the BTI decorator reads when it puts the connector's XA connection factory
 * behind a Bitronix pool. The connector hands them in.
 */
public interface JmsConnectionConfig {

  /**
   * The connector's name, which names the pool.
   */
  String getName();

  String getUsername();

  String getPassword();

  /**
   * Seconds after which a pooled connection left idle is closed.
   */
  int getMaxIdleTime();

  int getMinPoolSize();

  int getMaxPoolSize();
}
