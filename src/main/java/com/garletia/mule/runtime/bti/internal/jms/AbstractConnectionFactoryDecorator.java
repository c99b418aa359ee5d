/*
 * Holds the injected transaction manager and hands it, with the host's configuration, to
 * doDecorate, which a subclass implements to wrap the factory. The appliesTo overloads and the two
 * type checks let a subclass decide which factories it takes.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import com.garletia.mule.runtime.bti.api.jms.JmsConnectionConfig;

import jakarta.inject.Inject;
import jakarta.transaction.TransactionManager;

import javax.jms.ConnectionFactory;
import javax.jms.XAConnectionFactory;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;

/**
 * Base of the javax.jms connection factory decorators. A JMS connector hands each connection factory it builds to
 * {@link #decorate}, with its config, where {@link #appliesTo} says so; the host injects its transaction manager.
 */
public abstract class AbstractConnectionFactoryDecorator {

  private TransactionManager txManager;

  public ConnectionFactory decorate(ConnectionFactory connectionFactory, JmsConnectionConfig jmsConfig,
                                    MuleContext muleContext) {
    // Reads the configuration from the context on each call and passes the manager as injected,
    // which is null until the host injects it.
    return doDecorate(connectionFactory, jmsConfig, muleContext.getConfiguration(), txManager);
  }

  protected abstract ConnectionFactory doDecorate(ConnectionFactory connectionFactory, JmsConnectionConfig jmsConfig,
                                                  MuleConfiguration muleConfiguration, TransactionManager txManager);

  public abstract boolean appliesTo(ConnectionFactory connectionFactory, MuleContext muleContext);

  public abstract boolean appliesTo(ConnectionFactory connectionFactory);

  protected boolean isConnectionFactoryWrapper(ConnectionFactory connectionFactory) {
    return connectionFactory instanceof XAConnectionFactoryWrapper;
  }

  protected boolean isXaConnectionFactory(ConnectionFactory connectionFactory) {
    return connectionFactory instanceof XAConnectionFactory;
  }

  protected TransactionManager getTxManager() {
    return txManager;
  }

  /**
   * Called by the host's injector.
   */
  @Inject
  public void setTxManager(TransactionManager txManager) {
    this.txManager = txManager;
  }
}
