/*
 * Wraps a Mule XA connection handler and keeps a Bitronix resource holder's state in step with it.
 * The connection and its provider can be fetched only while the holder is ACCESSIBLE. Release
 * moves the holder to IN_POOL, and invalidate and close mark it CLOSED before passing the call on
 * to the wrapped handler.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.AbstractXAStatefulHolder;
import bitronix.tm.resource.common.XAStatefulHolder;
import bitronix.tm.utils.Decoder;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleXaConnectionHandlerDecorator implements ConnectionHandlerAdapter<XATransactionalConnection> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleXaConnectionHandlerDecorator.class);

  /**
   * Handler that does the real work; every call except release is forwarded to it.
   */
  private ConnectionHandlerAdapter<XATransactionalConnection> connectionHandlerDelegate;
  private AbstractXAStatefulHolder resourceHolder;

  public MuleXaConnectionHandlerDecorator(ConnectionHandlerAdapter<XATransactionalConnection> connectionHandlerDelegate,
                                          AbstractXAStatefulHolder resourceHolder) {
    this.connectionHandlerDelegate = connectionHandlerDelegate;
    this.resourceHolder = resourceHolder;
  }

  /**
   * Returns the native connection.
   */
  @Override
  public XATransactionalConnection getConnection() throws ConnectionException {
    ensureAccessible();
    XATransactionalConnection connection = connectionHandlerDelegate.getConnection();
    LOGGER.trace("{}.getConnection: {}", resourceHolder, connection);
    return connection;
  }

  /**
   * Release the connection handler to the pool
   */
  @Override
  public void release() {
    LOGGER.trace("{}.release", resourceHolder);
    // Release only changes the holder's state and never calls the delegate; a holder that is
    // already CLOSED stays CLOSED, so a closed connection is not marked as pooled.
    if (XAStatefulHolder.STATE_CLOSED != resourceHolder.getState()) {
      resourceHolder.setState(XAStatefulHolder.STATE_IN_POOL);
    }
  }

  /**
   * Marks the connection as closed and invalidates the delegate handler.
   */
  @Override
  public void invalidate() {
    LOGGER.trace("{}.invalidate", resourceHolder);
    // The state is set to CLOSED before delegating, so the holder is unusable even if the delegate
    // call fails.
    resourceHolder.setState(XAStatefulHolder.STATE_CLOSED);
    connectionHandlerDelegate.invalidate();
  }

  @Override
  public ConnectionProvider<XATransactionalConnection> getConnectionProvider() {
    ensureAccessible();
    ConnectionProvider<XATransactionalConnection> connectionProvider = connectionHandlerDelegate.getConnectionProvider();
    LOGGER.trace("{}.getConnectionProvider: {}", resourceHolder, connectionProvider);
    return connectionProvider;
  }

  /**
   * Guards both access methods: any other state, such as IN_POOL after release, raises
   * IllegalStateException naming the decoded state.
   */
  private void ensureAccessible() {
    if (XAStatefulHolder.STATE_ACCESSIBLE != resourceHolder.getState()) {
      throw new IllegalStateException(toString() + " is not ACCESSIBLE, it is " + Decoder.decodeXAStatefulHolderState(resourceHolder
          .getState()));
    }
  }

  /**
   * Closes the connection. This connection must not be used afterwards.
   */
  @Override
  public void close() throws MuleException {
    LOGGER.trace("{}.close", resourceHolder);
    resourceHolder.setState(XAStatefulHolder.STATE_CLOSED);
    connectionHandlerDelegate.close();
  }
}
