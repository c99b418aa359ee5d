// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.connection;

/**
 * Hands out a connection and takes it back when the user is done with it.
 */
public interface ConnectionHandler<C> {

  C getConnection() throws ConnectionException;

  void release();
}
