/*
 * Decorates a jakarta.jms ConnectionFactory so that it works with the Mule transaction manager
 * backed by Bitronix. appliesTo passes only when getTxManager returns a MuleTransactionManager and
 * the factory is either an existing BitronixConnectionFactoryWrapper or an XA factory. For a bare
 * XA factory, doDecorate builds a new wrapper from the messaging connection config. For an
 * existing wrapper, it only resets the credentials. Every other factory comes back as it was.
 */
package com.garletia.mule.runtime.bti.internal.messaging;

import com.garletia.mule.runtime.bti.api.messaging.MessagingConnectionConfig;
import com.garletia.mule.runtime.bti.internal.transaction.MuleTransactionManager;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.XAConnectionFactory;
import jakarta.transaction.TransactionManager;

import org.mule.runtime.core.api.config.MuleConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BitronixConnectionFactoryDecorator extends AbstractConnectionFactoryDecorator {

  private static final Logger LOGGER = LoggerFactory.getLogger(BitronixConnectionFactoryDecorator.class);

  @Override
  protected ConnectionFactory doDecorate(ConnectionFactory connectionFactory,
                                         MessagingConnectionConfig messagingConfig,
                                         MuleConfiguration muleConfiguration,
                                         TransactionManager txManager) {

    // Testing for a wrapper first keeps an already wrapped factory from being wrapped again, even
    // when it also implements XAConnectionFactory.
    if (!isConnectionFactoryWrapper(connectionFactory) && isXaConnectionFactory(connectionFactory)) {
      LOGGER.info("No pool defined for XAConnectionFactory in connector {}. A default pool will be created."
          + " To customize define a bti:xa-caching-connection-factory element in your config and assign it to the connector.",
                  messagingConfig.getName());
      final BitronixConnectionFactoryWrapper connectionFactoryWrapper = new BitronixConnectionFactoryWrapper();
      connectionFactoryWrapper.setMuleConfiguration(muleConfiguration);
      connectionFactoryWrapper.setTxManager(txManager);
      // The cast is backed by the isXaConnectionFactory check in the condition above.
      connectionFactoryWrapper.setConnectionFactory((XAConnectionFactory) connectionFactory);
      connectionFactoryWrapper.setName(messagingConfig.getName());
      connectionFactoryWrapper.setUsername(messagingConfig.getUsername());
      connectionFactoryWrapper.setPassword(messagingConfig.getPassword());
      connectionFactoryWrapper.setMaxIdleTime(messagingConfig.getMaxIdleTime());
      connectionFactoryWrapper.setMinPoolSize(messagingConfig.getMinPoolSize());
      connectionFactoryWrapper.setMaxPoolSize(messagingConfig.getMaxPoolSize());
      return connectionFactoryWrapper;
    } else if (isConnectionFactoryWrapper(connectionFactory)) {
      // Pool size and idle settings on an existing wrapper stay as they are. The username and
      // password from the messaging config replace whatever the wrapper held.
      BitronixConnectionFactoryWrapper connectionFactoryWrapper = (BitronixConnectionFactoryWrapper) connectionFactory;
      connectionFactoryWrapper.setUsername(messagingConfig.getUsername());
      connectionFactoryWrapper.setPassword(messagingConfig.getPassword());
    }

    // Returned both for an existing wrapper after its credentials are updated and for any non-XA,
    // non-wrapper factory, which is left as is.
    return connectionFactory;
  }

  @Override
  public boolean appliesTo(ConnectionFactory connectionFactory) {
    // The transaction manager comes from getTxManager, so whether decoration applies changes with
    // the manager the base class holds.
    return appliesTo(connectionFactory, getTxManager());
  }

  private boolean appliesTo(ConnectionFactory connectionFactory, TransactionManager txManager) {
    // Example: a plain non-XA factory under a MuleTransactionManager gives false; any manager that
    // is not a MuleTransactionManager gives false for every factory.
    return isBitronixTxManager(txManager)
        && (isConnectionFactoryWrapper(connectionFactory) || isXaConnectionFactory(connectionFactory));
  }

  private boolean isBitronixTxManager(TransactionManager txManager) {
    // A null manager fails instanceof, so no manager means nothing is decorated.
    return txManager instanceof MuleTransactionManager;
  }

}
