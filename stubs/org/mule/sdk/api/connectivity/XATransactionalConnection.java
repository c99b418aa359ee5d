// Stand-in for the host runtime: only the members the project calls.
package org.mule.sdk.api.connectivity;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;

/**
 * A connection that takes part in XA transactions through its {@link XAResource}.
 */
public interface XATransactionalConnection {

  XAResource getXAResource() throws ConnectionException;

  void close();
}
