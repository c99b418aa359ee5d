/*
 * Wraps one XA session of a pooled connection in two roles. As the InvocationHandler behind the
 * session's handle, it forwards every call except close to the session. As a Bitronix resource
 * holder, it exposes the session's XAResource. enlist registers the holder as a synchronization
 * before enlisting, so afterCompletion clears inTransaction. A close that comes during the
 * transaction only records the request, and afterCompletion then does the real close. The two
 * flags are read and written under the holder's monitor, and the real close closes the session and
 * then reports to the owning connection through xaSessionClosed.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceHolder;

import jakarta.transaction.RollbackException;
import jakarta.transaction.Synchronization;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One XA session of a pooled connection, of either flavour, and the handler of its handle. Closing it while the
 * transaction it is enlisted in has not ended closes the session at the end of that transaction.
 */
final class XaSessionHolder extends AbstractXAResourceHolder implements InvocationHandler, Synchronization, AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(XaSessionHolder.class);

  private final AutoCloseable session;
  private final XAResource xaResource;
  private final ResourceBean resourceBean;
  private final PooledXaConnection<?, ?> connection;
  /**
   * True from enlist until afterCompletion; while it is true, close only sets closeRequested.
   */
  private boolean inTransaction;
  private boolean closeRequested;

  XaSessionHolder(AutoCloseable session, XAResource xaResource, ResourceBean resourceBean,
                  PooledXaConnection<?, ?> connection) {
    this.session = session;
    this.xaResource = xaResource;
    this.resourceBean = resourceBean;
    this.connection = connection;
  }

  /**
   * Registration comes first: if it throws, inTransaction stays false and nothing is enlisted, so
   * a later close closes at once.
   */
  void enlist(Transaction transaction) throws RollbackException, SystemException {
    transaction.registerSynchronization(this);
    synchronized (this) {
      inTransaction = true;
    }
    transaction.enlistResource(xaResource);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Matched by name alone, so every method named close ends here; any other call goes, with its
    // arguments and the session, to PooledXaConnection.invoke.
    if ("close".equals(method.getName())) {
      close();
      return null;
    }
    return PooledXaConnection.invoke(session, method, args);
  }

  @Override
  public void close() throws Exception {
    synchronized (this) {
      closeRequested = true;
      // The state check makes a second close return without closing the session again.
      if (inTransaction || getState() == STATE_CLOSED) {
        return;
      }
      // Set inside the lock, so two concurrent closes cannot both reach session.close.
      setState(STATE_CLOSED);
    }
    try {
      session.close();
    } finally {
      // In finally, so the connection still hears of the closing when session.close throws.
      connection.xaSessionClosed(this);
    }
  }

  @Override
  public void beforeCompletion() {
    // nothing to do before completion
  }

  @Override
  public void afterCompletion(int status) {
    synchronized (this) {
      inTransaction = false;
      if (!closeRequested) {
        return;
      }
    }
    try {
      // Runs outside the lock; with inTransaction now false, close goes on to the real close, and
      // its errors are only logged because afterCompletion cannot throw them.
      close();
    } catch (Exception e) {
      LOGGER.warn("error closing {} after its transaction", this, e);
    }
  }

  @Override
  public XAResource getXAResource() {
    return xaResource;
  }

  @Override
  public ResourceBean getResourceBean() {
    return resourceBean;
  }

  @Override
  public List<XAResourceHolder> getXAResourceHolders() {
    return Collections.singletonList(this);
  }

  @Override
  public Object getConnectionHandle() {
    throw new UnsupportedOperationException("an XA session gives no connection handle");
  }

  /**
   * Sessions are not pooled, so they have no release date.
   */
  @Override
  public Date getLastReleaseDate() {
    return null;
  }

  @Override
  public String toString() {
    return "an XA session of " + connection;
  }
}
