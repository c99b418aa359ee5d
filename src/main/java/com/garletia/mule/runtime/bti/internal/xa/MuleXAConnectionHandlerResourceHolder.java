/*
 * Adapts one Mule connection handler and its XA connection to the Bitronix resource holder model.
 * This lets the transaction manager enlist the connection's XAResource and follow the holder's
 * state. The holder listens to its own state changes and records when it last went into the pool.
 * getConnectionHandle marks the holder accessible and returns a decorator around the same handler.
 * close marks the holder closed and then closes the connection.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.StateChangeListener;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAStatefulHolder;
import bitronix.tm.utils.Decoder;
import bitronix.tm.utils.MonotonicClock;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

class MuleXAConnectionHandlerResourceHolder extends AbstractXAResourceHolder implements StateChangeListener, XAResourceHolder {

  private final ConnectionHandler<XATransactionalConnection> connectionHandler;
  private final XATransactionalConnection connection;
  private final ResourceBean resourceProducerBean;
  /**
   * Set at creation and whenever stateChanged sees the holder enter STATE_IN_POOL.
   */
  private final AtomicReference<Date> lastReleaseDate = new AtomicReference<>();

  public MuleXAConnectionHandlerResourceHolder(ConnectionHandler<XATransactionalConnection> connectionHandler,
                                               XATransactionalConnection connection,
                                               ResourceBean resourceProducerBean) {
    // All three arguments are required; a null one throws NullPointerException at construction.
    this.connectionHandler = Objects.requireNonNull(connectionHandler);
    this.connection = Objects.requireNonNull(connection);
    this.resourceProducerBean = Objects.requireNonNull(resourceProducerBean);
    // getLastReleaseDate is never null, because it starts at the creation time taken from the
    // Bitronix monotonic clock.
    this.lastReleaseDate.set(new Date(MonotonicClock.currentTimeMillis()));
    // Registering itself as a listener is what lets stateChanged update the release date on later
    // moves into the pool.
    addStateChangeEventListener(this);
  }

  public List<XAResourceHolder> getXAResourceHolders() {
    // Returns a single-element list, because this holder is its own only XA resource holder.
    return Arrays.asList(this);
  }

  public Object getConnectionHandle() throws Exception {
    // Each call moves the holder to STATE_ACCESSIBLE and returns a new decorator. The cast
    // requires the stored handler to be a ConnectionHandlerAdapter.
    setState(XAStatefulHolder.STATE_ACCESSIBLE);
    return new MuleXaConnectionHandlerDecorator((ConnectionHandlerAdapter) connectionHandler, this);
  }

  public XAResource getXAResource() {
    try {
      // This method declares no checked exceptions, so a ConnectionException is rethrown wrapped
      // in MuleRuntimeException.
      return connection.getXAResource();
    } catch (ConnectionException e) {
      throw new MuleRuntimeException(e);
    }
  }

  public ResourceBean getResourceBean() {
    return resourceProducerBean;
  }

  public void close() throws Exception {
    // The state moves to STATE_CLOSED before the connection is closed. Listeners on that change,
    // such as the producer's map cleanup, therefore run even if closing the connection then
    // throws.
    setState(XAStatefulHolder.STATE_CLOSED);
    connection.close();
  }

  public Date getLastReleaseDate() {
    return lastReleaseDate.get();
  }

  @Override
  public void stateChanged(XAStatefulHolder source, int oldState, int newState) {
    if (newState == XAStatefulHolder.STATE_IN_POOL) {
      // Only entering the pool updates the date; any other target state leaves it unchanged.
      lastReleaseDate.set(new Date(MonotonicClock.currentTimeMillis()));
    }
  }

  @Override
  public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {
    // do nothing
  }

  @Override
  public String toString() {
    // Decoder turns the numeric state into its readable name.
    return "Resource: " + connection + "; state: " + Decoder.decodeXAStatefulHolderState(getState());
  }
}
