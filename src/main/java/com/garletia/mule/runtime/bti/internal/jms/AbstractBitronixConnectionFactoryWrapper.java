/*
 * Holds a Bitronix XAPool that is built lazily. The first getConnectionHandle calls init, which
 * builds the pool with this object as both producer and bean and registers it. From then on
 * Bitronix looks up enlisted XA resources through findXAResourceHolder and runs recovery through
 * startRecovery and endRecovery. Each physical connection comes from openConnection with the
 * configured credentials and is wrapped in a PooledXaConnection, which reads the types and the
 * transaction manager back through the package-private getters. All setters must be called before
 * the first connection.
 */
package com.garletia.mule.runtime.bti.internal.jms;

import bitronix.tm.internal.XAResourceHolderState;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceConfigurationException;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.RecoveryXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAPool;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAResourceProducer;
import bitronix.tm.resource.common.XAStatefulHolder;

import jakarta.transaction.TransactionManager;

import java.util.concurrent.atomic.AtomicReference;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.transaction.xa.XAResource;

import org.mule.runtime.core.api.config.MuleConfiguration;

/**
 * The pool behind the BitronixConnectionFactoryWrapper of both flavours (javax.jms in this package, jakarta.jms in
 * bti.internal.messaging); it names no type of either. A Bitronix XAPool keeps the physical XA connections within min
 * and max pool size and closes those idle longer than max idle time (seconds). The wrapper registers itself with
 * Bitronix, so that its transaction manager finds the XA sessions enlisted in it and recovery runs on the resource.
 * The pool is built at the first connection and closed by {@link #close()}.
 *
 * @param <C> the flavour's XAConnection
 * @param <S> the flavour's XASession
 * @param <E> the flavour's JMSException
 */
public abstract class AbstractBitronixConnectionFactoryWrapper<C extends AutoCloseable, S extends AutoCloseable, E extends Exception>
    extends ResourceBean implements XAResourceProducer {

  private static final long serialVersionUID = 1;

  private final Class<?> connectionType;
  private final Class<?> sessionType;
  /**
   * Transient fields are left out when the bean is serialized, so a deserialized copy has no
   * configuration, manager, pool or recovery handle.
   */
  private transient MuleConfiguration muleConfiguration;
  private transient TransactionManager txManager;
  private String name;
  private String username;
  private String password;
  /**
   * Volatile because findXAResourceHolder reads it without the lock that init and close hold.
   */
  private transient volatile XAPool pool;
  /**
   * Holds the one handle borrowed for recovery, or null when no recovery is running.
   */
  private final transient AtomicReference<AutoCloseable> recoveryHandle = new AtomicReference<>();

  /**
   * @param connectionType the flavour's Connection, which the connection handles implement
   * @param sessionType    the flavour's Session, which the handles of enlisted sessions implement
   */
  protected AbstractBitronixConnectionFactoryWrapper(Class<?> connectionType, Class<?> sessionType) {
    this.connectionType = connectionType;
    this.sessionType = sessionType;
    // XAPool makes a factory object of this class, but the connections come from openConnection.
    setClassName(Object.class.getName());
  }

  /**
   * Opens a physical connection of the wrapped XA factory.
   */
  protected abstract C openConnection(String username, String password) throws Exception;

  protected abstract S openXaSession(C connection) throws Exception;

  protected abstract XAResource getXAResource(S session) throws Exception;

  /**
   * @return the flavour's JMSException telling of {@code cause}
   */
  protected abstract E jmsException(Exception cause);

  /**
   * @return a handle of the flavour's Connection over a pooled connection; closing it gives the connection back
   */
  protected Object getConnectionHandle() throws E {
    try {
      // Builds and registers the pool on the first call; later calls return at once.
      init();
      return pool.getConnectionHandle(false);
    } catch (Exception e) {
      // Any failure, including a pool that cannot be built, reaches the caller as the flavour's
      // JMSException.
      throw jmsException(e);
    }
  }

  /**
   * Builds the pool and registers this resource with Bitronix under the application's id and the connector's name,
   * unless done already.
   */
  @Override
  public synchronized void init() {
    // Already built: init is idempotent, so every getConnectionHandle may call it.
    if (pool != null) {
      return;
    }
    // muleConfiguration must be set beforehand; an application id app and a connector named
    // example give app/example.
    setUniqueName(muleConfiguration.getId() + "/" + name);
    try {
      // This object is both the pool's producer and its bean, so the pool reads the sizes and idle
      // time set on it and asks createPooledConnection for connections.
      pool = new XAPool(this, this);
      // Registered only once the pool exists, since Bitronix may look resources up and run
      // recovery on it from then on.
      ResourceRegistrar.register(this);
    } catch (Exception e) {
      // A failed registration closes the half-built pool and leaves pool null, so the next init
      // starts over.
      if (pool != null) {
        pool.close();
        pool = null;
      }
      throw new ResourceConfigurationException("cannot init connection factory wrapper '" + getUniqueName() + "'", e);
    }
  }

  /**
   * Unregisters this resource and closes every pooled connection. A later connection builds the pool again.
   */
  @Override
  public synchronized void close() {
    // Nothing to close, so close may be called repeatedly.
    if (pool == null) {
      return;
    }
    // Unregistered before the pool closes, so Bitronix stops looking resources up in it.
    ResourceRegistrar.unregister(this);
    pool.close();
    pool = null;
  }

  @Override
  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) throws Exception {
    // Both arguments are ignored; the physical connection is opened with the configured
    // credentials.
    return new PooledXaConnection<>(this, openConnection(username, password));
  }

  /**
   * Bitronix asks every registered resource, from any thread; a closed pool holds nothing.
   */
  @Override
  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    // Reads the volatile field once, so a concurrent close cannot null it between the check and
    // the use.
    XAPool current = pool;
    return current == null ? null : current.findXAResourceHolder(xaResource);
  }

  @Override
  public void setFailed(boolean failed) {
    pool.setFailed(failed);
  }

  /**
   * Recovery borrows a pooled connection and runs on an XA session of it; {@link #endRecovery()} gives it back.
   */
  @Override
  public XAResourceHolderState startRecovery() throws RecoveryException {
    // Only one recovery may run at a time for each wrapper.
    if (recoveryHandle.get() != null) {
      throw new RecoveryException("recovery already in progress for '" + getUniqueName() + "'");
    }
    try {
      // The borrowed handle is kept until endRecovery closes it; the recovery XA session is opened
      // on it but not enlisted.
      recoveryHandle.set((AutoCloseable) pool.getConnectionHandle(false));
      return new XAResourceHolderState(new RecoveryXAResourceHolder(PooledXaConnection.openXaSession(recoveryHandle.get())),
                                       this);
    } catch (Exception e) {
      throw new RecoveryException("error starting recovery for '" + getUniqueName() + "'", e);
    }
  }

  @Override
  public void endRecovery() throws RecoveryException {
    // getAndSet clears the field, so a second endRecovery, or one without startRecovery, does
    // nothing.
    AutoCloseable handle = recoveryHandle.getAndSet(null);
    if (handle == null) {
      return;
    }
    try {
      // Closing the handle closes its sessions, the recovery session among them, and gives the
      // connection back.
      handle.close();
    } catch (Exception e) {
      throw new RecoveryException("error ending recovery for '" + getUniqueName() + "'", e);
    }
  }

  @Override
  public Reference getReference() throws NamingException {
    throw new UnsupportedOperationException("JNDI not supported.");
  }

  /**
   * Package-private getters that PooledXaConnection uses to build its proxies and enlist sessions.
   */
  Class<?> getConnectionType() {
    return connectionType;
  }

  Class<?> getSessionType() {
    return sessionType;
  }

  TransactionManager getTxManager() {
    return txManager;
  }

  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    this.muleConfiguration = muleConfiguration;
  }

  /**
   * Sessions created inside an active transaction of this manager are enlisted in it.
   */
  public void setTxManager(TransactionManager txManager) {
    this.txManager = txManager;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
