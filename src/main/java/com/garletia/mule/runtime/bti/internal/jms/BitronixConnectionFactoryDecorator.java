/*
 * Decorates a javax.jms ConnectionFactory for use with the Mule transaction manager backed by
 * Bitronix. appliesTo accepts a factory only when the transaction manager is a
 * MuleTransactionManager and the factory is either already a BitronixConnectionFactoryWrapper or
 * an XA factory. doDecorate then does one of two things. It wraps a bare XA factory in a new
 * wrapper configured from the connector config, or it refreshes the credentials on an existing
 * wrapper. Any other factory is returned unchanged.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import com.garletia.mule.runtime.bti.api.jms.JmsConnectionConfig;
import com.garletia.mule.runtime.bti.internal.transaction.MuleTransactionManager;

import jakarta.transaction.TransactionManager;

import javax.jms.ConnectionFactory;
import javax.jms.XAConnectionFactory;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BitronixConnectionFactoryDecorator extends AbstractConnectionFactoryDecorator {

  private static final Logger LOGGER = LoggerFactory.getLogger(BitronixConnectionFactoryDecorator.class);

  @Override
  protected ConnectionFactory doDecorate(ConnectionFactory connectionFactory, JmsConnectionConfig jmsConfig,
                                         MuleConfiguration muleConfiguration, TransactionManager txManager) {
    // The wrapper test comes first, so a factory that is already wrapped is never wrapped a second
    // time, even if it also implements XAConnectionFactory.
    if (!isConnectionFactoryWrapper(connectionFactory) && isXaConnectionFactory(connectionFactory)) {
      LOGGER.info("No pool defined for XAConnectionFactory in connector {}. A default pool will be created."
          + " To customize define a bti:xa-caching-connection-factory element in your config and assign it to the connector.",
                  jmsConfig.getName());
      final BitronixConnectionFactoryWrapper connectionFactoryWrapper = new BitronixConnectionFactoryWrapper();
      connectionFactoryWrapper.setMuleConfiguration(muleConfiguration);
      connectionFactoryWrapper.setTxManager(txManager);
      // The cast holds because isXaConnectionFactory passed in the condition above.
      connectionFactoryWrapper.setConnectionFactory((XAConnectionFactory) connectionFactory);
      connectionFactoryWrapper.setName(jmsConfig.getName());
      connectionFactoryWrapper.setUsername(jmsConfig.getUsername());
      connectionFactoryWrapper.setPassword(jmsConfig.getPassword());
      connectionFactoryWrapper.setMaxIdleTime(jmsConfig.getMaxIdleTime());
      connectionFactoryWrapper.setMinPoolSize(jmsConfig.getMinPoolSize());
      connectionFactoryWrapper.setMaxPoolSize(jmsConfig.getMaxPoolSize());
      return connectionFactoryWrapper;
    } else if (isConnectionFactoryWrapper(connectionFactory)) {
      // An existing wrapper keeps its own pool settings. Only username and password are
      // overwritten from the connector config, so the connector's credentials win over any set on
      // the wrapper.
      BitronixConnectionFactoryWrapper connectionFactoryWrapper = (BitronixConnectionFactoryWrapper) connectionFactory;
      connectionFactoryWrapper.setUsername(jmsConfig.getUsername());
      connectionFactoryWrapper.setPassword(jmsConfig.getPassword());
    }

    // Reached for an existing wrapper once its credentials are set, and for any factory that is
    // neither a wrapper nor XA, which passes through untouched.
    return connectionFactory;
  }

  @Override
  public boolean appliesTo(ConnectionFactory connectionFactory, MuleContext muleContext) {
    // The MuleContext argument is not consulted; the answer is the same as the one-argument form.
    return appliesTo(connectionFactory);
  }

  @Override
  public boolean appliesTo(ConnectionFactory connectionFactory) {
    // Uses the transaction manager returned by getTxManager, so the result depends on which
    // manager the base class holds.
    return appliesTo(connectionFactory, getTxManager());
  }

  private boolean appliesTo(ConnectionFactory connectionFactory, TransactionManager txManager) {
    // Example: with a MuleTransactionManager and a plain non-XA ConnectionFactory this returns
    // false and nothing is decorated; with any other manager type it returns false whatever the
    // factory is.
    return isBitronixTxManager(txManager)
        && (isConnectionFactoryWrapper(connectionFactory) || isXaConnectionFactory(connectionFactory));
  }

  private boolean isBitronixTxManager(TransactionManager txManager) {
    // A null manager fails instanceof, so having no manager means no decoration.
    return txManager instanceof MuleTransactionManager;
  }

}
