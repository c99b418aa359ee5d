/*
 * Serves as the base for Bitronix XA resource producers whose connections come from Mule
 * connection handlers. init registers the producer with the Bitronix ResourceRegistrar, and close
 * unregisters it. For recovery, startRecovery takes one handler from the subclass through
 * getRecoveryConnectionHandler. It keeps that handler in a shared reference and gives Bitronix a
 * recovery holder built around the handler's connection. endRecovery releases the handler and
 * clears the reference. Only one recovery run per producer can be open, so each startRecovery must
 * be followed by endRecovery before the next one.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.internal.XAResourceHolderState;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceConfigurationException;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.RecoveryXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceProducer;

import java.util.concurrent.atomic.AtomicReference;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMuleXAResourceProducer extends ResourceBean implements XAResourceProducer {

  private static final long serialVersionUID = 1;

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMuleXAResourceProducer.class);

  /**
   * Set through setAlertingSupport and used only to raise an alert when starting recovery fails.
   */
  private transient AlertingSupport alertingSupport;

  /**
   * Holds the handler of the open recovery run. It is null when no run is open, and non-null
   * between a successful startRecovery and the next endRecovery.
   */
  private transient AtomicReference<ConnectionHandler<? extends XATransactionalConnection>> recoveryConnectionHandler =
      new AtomicReference<>();

  public void init() {
    try {
      ResourceRegistrar.register(this);
    } catch (RecoveryException ex) {
      // A RecoveryException from registration is rethrown as the unchecked
      // ResourceConfigurationException, with the original as its cause.
      throw new ResourceConfigurationException("cannot init MuleXAConnectionHandlerResourceProducer for '"
          + getUniqueName() + "'", ex);
    }
  }

  @Override
  public void close() {
    ResourceRegistrar.unregister(this);
  }

  @Override
  public XAResourceHolderState startRecovery() throws RecoveryException {
    if (recoveryConnectionHandler.get() != null) {
      throw new RecoveryException("recovery already in progress for '" + getUniqueName() + "'");
    }
    try {
      // The handler is stored before its connection is requested, so if getConnection below
      // throws, the catch still finds the handler and releases it.
      recoveryConnectionHandler.set(getRecoveryConnectionHandler());
      // The holder wraps the handler's connection and uses this producer as its resource bean. A
      // handler that is not a ConnectionHandlerAdapter fails the cast and ends up in the catch
      // below.
      final RecoveryXAResourceHolder recoveryXAResourceHolder =
          new RecoveryXAResourceHolder(new MuleXAConnectionHandlerResourceHolder((ConnectionHandlerAdapter) recoveryConnectionHandler
              .get(), recoveryConnectionHandler.get().getConnection(), this));
      return new XAResourceHolderState(recoveryXAResourceHolder, this);
    } catch (Exception e) {
      // Any exception, whether from the subclass, the cast or getConnection, raises this alert
      // with the producer's unique name before the cleanup.
      alertingSupport.triggerAlert("XA_RECOVERY_START_ERROR", getUniqueName());
      // The handler taken for this run is released and cleared, so a later startRecovery can try
      // again.
      ConnectionHandler<? extends XATransactionalConnection> acquired = recoveryConnectionHandler.getAndSet(null);
      // The handler is null when getRecoveryConnectionHandler itself threw, because nothing was
      // stored in that case.
      if (acquired != null) {
        acquired.release();
      }
      throw new RecoveryException("error starting recovery for '" + getUniqueName() + "'", e);
    }
  }

  @Override
  public void endRecovery() throws RecoveryException {
    // With no open run this has no effect, so calling it twice or after a failed start changes
    // nothing.
    if (recoveryConnectionHandler.get() != null) {
      try {
        LOGGER.debug("recovery connection handle is being closed for '{}': {}", getUniqueName(), recoveryConnectionHandler.get());
        recoveryConnectionHandler.get().release();
      } catch (Exception e) {
        throw new RecoveryException("error ending recovery for '" + getUniqueName() + "'", e);
      } finally {
        // Clearing the reference in finally lets a new run start even when release threw.
        recoveryConnectionHandler.set(null);
      }
    }
  }

  /**
   * Supplies the handler for one recovery run. The base class releases it in endRecovery or after
   * a failed start.
   */
  protected abstract ConnectionHandler<XATransactionalConnection> getRecoveryConnectionHandler() throws ConnectionException;

  public void setAlertingSupport(AlertingSupport alertingSupport) {
    this.alertingSupport = alertingSupport;
  }

  @Override
  public Reference getReference() throws NamingException {
    // Throws instead of returning a reference, so the producer cannot be bound through JNDI.
    throw new UnsupportedOperationException("JNDI not supported.");
  }
}
