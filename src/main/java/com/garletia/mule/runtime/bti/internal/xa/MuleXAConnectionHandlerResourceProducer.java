/*
 * Acts as a Bitronix resource producer for connections that Mule hands in directly rather than
 * drawing from a Bitronix pool. getConnectionHandler wraps the caller's handler in a holder, marks
 * the holder accessible and files it in a map keyed by the connection's XAResource.
 * findXAResourceHolder uses that map to trace a resource seen by the transaction manager back to
 * its holder. A listener removes the entry when the holder closes. Recovery handlers come from a
 * separate connection management strategy given at construction, and the failed flag is kept on
 * this producer.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.StateChangeListener;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAStatefulHolder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleXAConnectionHandlerResourceProducer extends AbstractMuleXAResourceProducer {

  private static final long serialVersionUID = 1;

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleXAConnectionHandlerResourceProducer.class);

  /**
   * Used only to supply the handler for a recovery run through getRecoveryConnectionHandler.
   */
  private final transient ConnectionManagementStrategy<XATransactionalConnection> recoveryConnectionMgmtStrategy;

  /**
   * An entry lives from getConnectionHandler until its holder reaches STATE_CLOSED. A later holder
   * with the same XAResource replaces the earlier one, whose closing then leaves the entry alone.
   */
  private transient ConcurrentMap<XAResource, XAResourceHolder> holders = new ConcurrentHashMap<>();

  /**
   * Written and read only through setFailed and isFailed; nothing else in this class consults it.
   */
  private volatile boolean failed = false;

  public MuleXAConnectionHandlerResourceProducer(ConnectionManagementStrategy<XATransactionalConnection> recoveryConnectionMgmtStrategy) {
    this.recoveryConnectionMgmtStrategy = recoveryConnectionMgmtStrategy;
  }

  public synchronized void setFailed(boolean failed) {
    this.failed = failed;
  }

  public synchronized boolean isFailed() {
    return failed;
  }

  public ConnectionHandler<XATransactionalConnection> getConnectionHandler(ConnectionHandlerAdapter<XATransactionalConnection> connectionHandler)
      throws ConnectionException {
    // The connection is requested once and serves both the holder and the map key below.
    final XATransactionalConnection xaTxConnection = connectionHandler.getConnection();
    final MuleXAConnectionHandlerResourceHolder muleXAConnectionHandlerResourceHolder =
        new MuleXAConnectionHandlerResourceHolder(connectionHandler, xaTxConnection, this);
    // The state is set before the cleanup listener below is added, so that listener is not called
    // for this change.
    muleXAConnectionHandlerResourceHolder.setState(XAStatefulHolder.STATE_ACCESSIBLE);
    // Removes the entry once the holder closes, so the map keeps no closed connections; an entry
    // that a later holder took over stays.
    muleXAConnectionHandlerResourceHolder.addStateChangeEventListener(new StateChangeListener() {
      @Override
      public void stateChanged(XAStatefulHolder source, int oldState, int newState) {
        if (newState == XAStatefulHolder.STATE_CLOSED) {
          // The key is read again from the closing holder's connection. It matches the key used at
          // put only while that connection keeps returning the same XAResource.
          holders.remove(((MuleXAConnectionHandlerResourceHolder) source).getXAResource(), source);
        }
      }

      @Override
      public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {
        // do nothing
      }
    });
    // The put comes after the listener is in place, so any later close removes this entry. An
    // earlier holder filed under the same resource is overwritten.
    holders.put(xaTxConnection.getXAResource(), muleXAConnectionHandlerResourceHolder);
    // The caller gets a decorator that pairs the handler with the new holder, not the handler
    // itself.
    return new MuleXaConnectionHandlerDecorator(connectionHandler, muleXAConnectionHandlerResourceHolder);
  }

  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) throws Exception {
    // Holders in this class come only from getConnectionHandler. This Bitronix callback logs a
    // warning with a new exception, for its stack trace, and returns null.
    LOGGER.warn("Attempted to create a pooled connection with BTM for '" + getUniqueName() + "'...", new Exception());
    return null;
  }

  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    // Returns null for a resource that was never filed or whose holder has closed.
    return holders.get(xaResource);
  }

  @Override
  protected ConnectionHandler<XATransactionalConnection> getRecoveryConnectionHandler() throws ConnectionException {
    // Each call asks the strategy for a new handler, which the base class releases when recovery
    // ends.
    return recoveryConnectionMgmtStrategy.getConnectionHandler();
  }

}
