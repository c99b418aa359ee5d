// Stand-in for the host runtime: the host's own strategy, one new connection per handler, disconnected on release.
package org.mule.runtime.core.internal.connection;

import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;

/**
 * Each handler gets a new connection from the provider and disconnects it at most once, on the
 * first of release, invalidate or close; once the strategy is closed, asking for a handler throws
 * ConnectionException.
 */
public class DefaultConnectionManagementStrategy<C> extends ConnectionManagementStrategy<C> {

  private volatile boolean closed = false;

  public DefaultConnectionManagementStrategy(ConnectionProvider<C> connectionProvider) {
    super(connectionProvider);
  }

  @Override
  public ConnectionHandlerAdapter<C> getConnectionHandler() throws ConnectionException {
    if (closed) {
      throw new ConnectionException(new IllegalStateException("The connection management strategy is closed"));
    }
    return new DefaultConnectionHandler<>(connectionProvider, connectionProvider.connect());
  }

  @Override
  public void close() {
    closed = true;
  }

  /**
   * Disconnects its connection once, on release, invalidate or close.
   */
  private static final class DefaultConnectionHandler<C> implements ConnectionHandlerAdapter<C> {

    private final ConnectionProvider<C> connectionProvider;
    private final C connection;
    private final AtomicBoolean disconnected = new AtomicBoolean();

    private DefaultConnectionHandler(ConnectionProvider<C> connectionProvider, C connection) {
      this.connectionProvider = connectionProvider;
      this.connection = connection;
    }

    @Override
    public C getConnection() throws ConnectionException {
      if (disconnected.get()) {
        throw new ConnectionException(new IllegalStateException("The connection was already released"));
      }
      return connection;
    }

    @Override
    public void release() {
      disconnect();
    }

    @Override
    public void invalidate() {
      disconnect();
    }

    @Override
    public void close() {
      disconnect();
    }

    @Override
    public ConnectionProvider<C> getConnectionProvider() {
      return connectionProvider;
    }

    private void disconnect() {
      if (disconnected.compareAndSet(false, true)) {
        connectionProvider.disconnect(connection);
      }
    }
  }
}
