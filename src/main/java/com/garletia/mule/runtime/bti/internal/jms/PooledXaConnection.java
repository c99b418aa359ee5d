/*
 * Sits between the XAPool and a borrower. getConnectionHandle marks the holder accessible and
 * returns a proxy whose Handle sends calls to the physical connection, except createSession and
 * close. createSession asks the wrapper's transaction manager for the current transaction and
 * opens either a plain session or an XA session that is kept in xaSessions and enlisted; both
 * kinds are tracked in sessions. Closing the handle closes every tracked session. The holder then
 * returns to the pool at once if no XA session is left; otherwise it waits as not accessible until
 * xaSessionClosed removes the last one.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import bitronix.tm.resource.common.AbstractXAStatefulHolder;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.utils.MonotonicClock;

import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One physical XA connection of a wrapper's pool, of either flavour. It lends itself out as a handle of the flavour's
 * Connection. A session that a handle creates inside an active transaction of the wrapper's transaction manager is an
 * XA session enlisted in that transaction; any other session is the connection's own. Closing the handle closes its
 * sessions and gives the connection back to the pool, once the transactions of its XA sessions have ended.
 */
final class PooledXaConnection<C extends AutoCloseable, S extends AutoCloseable> extends AbstractXAStatefulHolder {

  private final AbstractBitronixConnectionFactoryWrapper<C, S, ?> wrapper;
  private final C connection;
  /**
   * The sessions of the current handle.
   */
  private final List<AutoCloseable> sessions = new CopyOnWriteArrayList<>();
  /**
   * The XA sessions not closed yet, which Bitronix looks an enlisted resource up in.
   */
  private final List<XAResourceHolder> xaSessions = new CopyOnWriteArrayList<>();
  /**
   * Set at creation and reset on every return to the pool, so the pool can measure how long the
   * connection has been idle.
   */
  private volatile Date lastReleaseDate = new Date(MonotonicClock.currentTimeMillis());

  PooledXaConnection(AbstractBitronixConnectionFactoryWrapper<C, S, ?> wrapper, C connection) {
    this.wrapper = wrapper;
    this.connection = connection;
  }

  @Override
  public Object getConnectionHandle() {
    // Every borrow gets a new Handle, so a handle closed by an earlier borrower stays closed.
    setState(STATE_ACCESSIBLE);
    return Proxy.newProxyInstance(wrapper.getConnectionType().getClassLoader(), new Class<?>[] {wrapper.getConnectionType()},
                                  new Handle());
  }

  @Override
  public List<XAResourceHolder> getXAResourceHolders() {
    return xaSessions;
  }

  @Override
  public Date getLastReleaseDate() {
    return lastReleaseDate;
  }

  @Override
  public void close() throws Exception {
    // Closes the physical connection itself, without going through the tracked sessions.
    setState(STATE_CLOSED);
    connection.close();
  }

  /**
   * @return an XA session of the connection behind {@code handle}, not enlisted, which closes with the handle
   */
  static XAResourceHolder openXaSession(Object handle) throws Exception {
    // handle must be a proxy made by getConnectionHandle; any other object fails the cast.
    return ((PooledXaConnection<?, ?>.Handle) Proxy.getInvocationHandler(handle)).openXaSession();
  }

  private XaSessionHolder newXaSession() throws Exception {
    S session = wrapper.openXaSession(connection);
    XaSessionHolder holder = new XaSessionHolder(session, wrapper.getXAResource(session), wrapper, this);
    // Tracked here until xaSessionClosed removes it, so Bitronix can find its resource while the
    // transaction runs.
    xaSessions.add(holder);
    return holder;
  }

  /**
   * Called once an XA session is closed. The last one gives back a connection whose handle was closed meanwhile.
   */
  synchronized void xaSessionClosed(XaSessionHolder holder) {
    xaSessions.remove(holder);
    // Only a connection whose handle was already closed goes back; while a handle is open the
    // state stays accessible.
    if (xaSessions.isEmpty() && getState() == STATE_NOT_ACCESSIBLE) {
      backToPool();
    }
  }

  private void release() throws Exception {
    // Closes plain and XA sessions alike, in creation order.
    for (AutoCloseable session : sessions) {
      session.close();
    }
    sessions.clear();
    // Synchronized with xaSessionClosed, so exactly one of the two sends the connection back when
    // the last XA session closes around the same time.
    synchronized (this) {
      if (xaSessions.isEmpty()) {
        backToPool();
      } else {
        setState(STATE_NOT_ACCESSIBLE);
      }
    }
  }

  private void backToPool() {
    // A monotonic clock, so the idle age does not jump with changes to the wall clock.
    lastReleaseDate = new Date(MonotonicClock.currentTimeMillis());
    setState(STATE_IN_POOL);
  }

  private Object createSession(Method method, Object[] args) throws Throwable {
    Transaction transaction = wrapper.getTxManager().getTransaction();
    // With no transaction, or one that is not active, the caller gets a plain session from the
    // connection, opened with the caller's arguments.
    if (transaction == null || transaction.getStatus() != Status.STATUS_ACTIVE) {
      AutoCloseable session = (AutoCloseable) invoke(connection, method, args);
      sessions.add(session);
      return session;
    }
    XaSessionHolder holder = newXaSession();
    // Tracked before enlisting, so the session still closes with the handle when enlist fails.
    sessions.add(holder);
    try {
      holder.enlist(transaction);
    } catch (RollbackException | SystemException e) {
      throw wrapper.jmsException(e);
    }
    // The caller gets a proxy of the flavour's Session, whose calls the holder handles.
    return Proxy.newProxyInstance(wrapper.getSessionType().getClassLoader(), new Class<?>[] {wrapper.getSessionType()}, holder);
  }

  static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper, so the caller sees the target's own exception, such as a
      // JMSException.
      throw e.getCause();
    }
  }

  @Override
  public String toString() {
    return "a pooled connection of " + wrapper.getUniqueName() + ": " + connection;
  }

  /**
   * A handle of the connection, for one borrower. Once closed, only close may be called again.
   */
  private final class Handle implements InvocationHandler {

    /**
     * Read and written only inside the synchronized invoke.
     */
    private boolean closed;

    XaSessionHolder openXaSession() throws Exception {
      XaSessionHolder holder = newXaSession();
      sessions.add(holder);
      return holder;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // A repeated close returns null without releasing again.
      if ("close".equals(method.getName())) {
        if (!closed) {
          closed = true;
          release();
        }
        return null;
      }
      if (closed) {
        throw new IllegalStateException("the handle of " + PooledXaConnection.this + " is closed");
      }
      // Every other method goes straight to the physical connection.
      return "createSession".equals(method.getName()) ? createSession(method, args)
          : PooledXaConnection.invoke(connection, method, args);
    }
  }
}
