/*
 * Supplies connections to a pool. The pool first passes the connection provider through
 * setConstructorArgs. After that, each getConnection connects a new connection and wraps it in a
 * handler. The handler leaves the connection open on release, so the pool can lend it again, and
 * disconnects it through the provider on invalidate or close. A getConnection call before
 * setConstructorArgs fails on the null provider.
 */
package com.garletia.mule.runtime.bti.internal.xa.connection;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * The factory of a Bitronix XAPool of the host's XA connections. The pool creates it with the no-argument
 * constructor and hands it the connection provider through setConstructorArgs.
 */
public class MuleXaPooledConnectionSupplier<C extends XATransactionalConnection> {

  private ConnectionProvider<C> connectionProvider;

  /**
   * The first argument is the connection provider.
   */
  public void setConstructorArgs(Object... constructorArgs) {
    // Only the raw ConnectionProvider type is checked here, since the connection type is erased;
    // an empty argument array throws ArrayIndexOutOfBoundsException.
    this.connectionProvider = (ConnectionProvider<C>) constructorArgs[0];
  }

  /**
   * A handler over a new connection of the provider. The pool owns it: invalidating or closing the
   * handler disconnects the connection.
   */
  public ConnectionHandler<C> getConnection() throws ConnectionException {
    return new PooledConnectionHandler<>(connectionProvider, connectionProvider.connect());
  }

  private static class PooledConnectionHandler<C> implements ConnectionHandlerAdapter<C> {

    private final ConnectionProvider<C> connectionProvider;
    private final C connection;

    PooledConnectionHandler(ConnectionProvider<C> connectionProvider, C connection) {
      this.connectionProvider = connectionProvider;
      this.connection = connection;
    }

    @Override
    public C getConnection() {
      return connection;
    }

    @Override
    public void release() {
      // The connection stays open for the pool's next borrower.
    }

    @Override
    public void invalidate() {
      // Same effect as close: a connection the pool drops, whether invalid or not, is disconnected
      // by the provider that made it.
      connectionProvider.disconnect(connection);
    }

    @Override
    public void close() {
      connectionProvider.disconnect(connection);
    }

    @Override
    public ConnectionProvider<C> getConnectionProvider() {
      return connectionProvider;
    }
  }
}
