/*
 * Builds connection management strategies for XA providers in two forms: one wraps the handlers of
 * a host strategy and recovers through it, the other draws handlers from a Bitronix pool. Both
 * create and configure a resource producer and pass it to register. register names the producer
 * after the provider, gives it the injected alerting support, makes sure the Bitronix transaction
 * manager is running and then initialises it. The returned strategy asks its producer for every
 * handler and closes that producer when it is closed.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import bitronix.tm.TransactionManagerServices;

import com.garletia.mule.runtime.bti.internal.xa.AbstractMuleXAResourceProducer;
import com.garletia.mule.runtime.bti.internal.xa.MuleXAConnectionHandlerResourceProducer;
import com.garletia.mule.runtime.bti.internal.xa.MuleXAPooledConnectionHandlerResourceProducer;
import com.garletia.mule.runtime.bti.internal.xa.connection.MuleXaPooledConnectionSupplier;

import jakarta.inject.Inject;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * Gives the host, for a provider of XA connections, a connection management strategy whose handlers
 * are known to Bitronix, so that their XA resources can be enlisted in Bitronix transactions. Each
 * strategy registers a resource producer named after the provider with Bitronix, which runs its
 * recovery, and closes and unregisters it when the strategy closes. Creating the factory does not
 * start Bitronix; creating a strategy does.
 */
public class BtiXAConnectionManagementStrategyFactory {

  /**
   * Injected by the host and handed to every producer that register configures.
   */
  @Inject
  private AlertingSupport alertingSupport;

  /**
   * Without pooling: wraps each handler of the host's own strategy for the provider, and recovers
   * through that strategy, which closes with the returned one.
   */
  public <C extends XATransactionalConnection> ConnectionManagementStrategy<C> create(ConnectionProvider<C> connectionProvider,
                                                                                     ConnectionManagementStrategy<C> hostStrategy) {
    // Unchecked cast: C is itself an XATransactionalConnection, so the producer can treat the host
    // strategy's handlers as such.
    final ConnectionManagementStrategy<XATransactionalConnection> recoveryStrategy =
        (ConnectionManagementStrategy<XATransactionalConnection>) hostStrategy;
    final MuleXAConnectionHandlerResourceProducer producer = new MuleXAConnectionHandlerResourceProducer(recoveryStrategy);
    register(producer, connectionProvider);
    return new BtiXAConnectionManagementStrategy<C>(connectionProvider, producer) {

      @Override
      protected ConnectionHandler<XATransactionalConnection> getXAConnectionHandler() throws ConnectionException {
        // Each call takes a new handler from the host strategy and has the producer wrap it, so
        // Bitronix knows that handler's resource.
        return producer.getConnectionHandler((ConnectionHandlerAdapter<XATransactionalConnection>) recoveryStrategy
            .getConnectionHandler());
      }

      @Override
      public void close() throws MuleException {
        // The producer is closed and unregistered first, then the host strategy the handlers came
        // from.
        super.close();
        hostStrategy.close();
      }
    };
  }

  /**
   * With pooling: the handlers come from a Bitronix pool of at least {@code minPoolSize} and at most
   * {@code maxPoolSize} connections of the provider.
   */
  public <C extends XATransactionalConnection> ConnectionManagementStrategy<C> create(ConnectionProvider<C> connectionProvider,
                                                                                     int minPoolSize, int maxPoolSize) {
    final MuleXAPooledConnectionHandlerResourceProducer producer = new MuleXAPooledConnectionHandlerResourceProducer();
    // The pool's connections are made by the supplier class, which is given the provider as its
    // constructor argument.
    producer.setClassName(MuleXaPooledConnectionSupplier.class.getName());
    producer.setConstructorArgs(connectionProvider);
    producer.setMinPoolSize(minPoolSize);
    producer.setMaxPoolSize(maxPoolSize);
    register(producer, connectionProvider);
    return new BtiXAConnectionManagementStrategy<C>(connectionProvider, producer) {

      @Override
      protected ConnectionHandler<XATransactionalConnection> getXAConnectionHandler() throws ConnectionException {
        // Handlers come from the pool rather than from any host strategy.
        return producer.getConnectionHandler();
      }
    };
  }

  private void register(AbstractMuleXAResourceProducer producer, ConnectionProvider<?> connectionProvider) {
    // Bitronix knows the producer by the provider's toString.
    producer.setUniqueName(connectionProvider.toString());
    producer.setAlertingSupport(alertingSupport);
    // With the transaction manager running, registering runs the producer's recovery at once.
    TransactionManagerServices.getTransactionManager();
    // init comes last, once the name, the alerting support and the running manager are in place.
    producer.init();
  }

  /**
   * Shared part of both strategies: handlers come from getXAConnectionHandler, and close affects
   * only the producer unless a subclass adds more.
   */
  private abstract static class BtiXAConnectionManagementStrategy<C> extends ConnectionManagementStrategy<C> {

    private final AbstractMuleXAResourceProducer producer;

    private BtiXAConnectionManagementStrategy(ConnectionProvider<C> connectionProvider, AbstractMuleXAResourceProducer producer) {
      super(connectionProvider);
      this.producer = producer;
    }

    protected abstract ConnectionHandler<XATransactionalConnection> getXAConnectionHandler() throws ConnectionException;

    @Override
    public ConnectionHandler<C> getConnectionHandler() throws ConnectionException {
      // Unchecked cast back to C; every handler here comes from a provider of C.
      return (ConnectionHandler<C>) getXAConnectionHandler();
    }

    @Override
    public void close() throws MuleException {
      producer.close();
    }
  }
}
