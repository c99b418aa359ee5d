// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.connection;

public interface ConnectionProvider<C> {

  C connect() throws ConnectionException;

  void disconnect(C connection);
}
