/*
 * Base for decorators that wrap a Jakarta Messaging connection factory. decorate takes the host
 * configuration from the MuleContext and hands it, with the injected transaction manager, to the
 * subclass's doDecorate. The manager arrives only through setTxManager, so a decorate call made
 * before injection passes null to doDecorate.
 */
package com.garletia.mule.runtime.bti.internal.messaging;

import com.garletia.mule.runtime.bti.api.messaging.MessagingConnectionConfig;

import jakarta.inject.Inject;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.XAConnectionFactory;
import jakarta.transaction.TransactionManager;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;

/**
 * Base of the jakarta.jms connection factory decorators. A Jakarta Messaging connector hands each connection factory it
 * builds to {@link #decorate}, with its config, where {@link #appliesTo} says so; the host injects its transaction
 * manager.
 */
public abstract class AbstractConnectionFactoryDecorator {

  private TransactionManager txManager;

  public ConnectionFactory decorate(ConnectionFactory connectionFactory, MessagingConnectionConfig messagingConfig,
                                    MuleContext muleContext) {
    return doDecorate(connectionFactory, messagingConfig, muleContext.getConfiguration(), txManager);
  }

  protected abstract ConnectionFactory doDecorate(ConnectionFactory connectionFactory,
                                                  MessagingConnectionConfig messagingConfig,
                                                  MuleConfiguration muleConfiguration, TransactionManager txManager);

  public abstract boolean appliesTo(ConnectionFactory connectionFactory);

  /**
   * True for a factory that already implements XAConnectionFactoryWrapper, as
   * BitronixConnectionFactoryWrapper does.
   */
  protected boolean isConnectionFactoryWrapper(ConnectionFactory connectionFactory) {
    return connectionFactory instanceof XAConnectionFactoryWrapper;
  }

  /**
   * True for any factory that also implements XAConnectionFactory, whether or not it is already a
   * wrapper.
   */
  protected boolean isXaConnectionFactory(ConnectionFactory connectionFactory) {
    return connectionFactory instanceof XAConnectionFactory;
  }

  protected TransactionManager getTxManager() {
    return txManager;
  }

  @Inject
  public void setTxManager(TransactionManager txManager) {
    this.txManager = txManager;
  }
}
