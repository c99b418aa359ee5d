// Stand-in for the host runtime: the host's side of a connection handler.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;

public interface ConnectionHandlerAdapter<T> extends ConnectionHandler<T> {

  /**
   * The connection is broken: it is disconnected and not handed out again.
   */
  void invalidate();

  /**
   * Disconnects the connection for good.
   */
  void close() throws MuleException;

  ConnectionProvider<T> getConnectionProvider();
}
