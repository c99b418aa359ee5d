// Stand-in for the host runtime: how the host hands out the connections of one connection provider.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;

public abstract class ConnectionManagementStrategy<C> {

  protected final ConnectionProvider<C> connectionProvider;

  protected ConnectionManagementStrategy(ConnectionProvider<C> connectionProvider) {
    this.connectionProvider = connectionProvider;
  }

  /**
   * @return a handler over a connection of the provider; release it when done
   */
  public abstract ConnectionHandler<C> getConnectionHandler() throws ConnectionException;

  /**
   * Closes the strategy; it hands out no more connections.
   */
  public abstract void close() throws MuleException;
}
