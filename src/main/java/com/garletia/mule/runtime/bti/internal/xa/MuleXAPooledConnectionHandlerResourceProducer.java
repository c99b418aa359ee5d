/*
 * Acts as a Bitronix resource producer that keeps Mule XA connections in a Bitronix XAPool. init
 * builds the pool, passing this producer in both constructor roles, and then registers with the
 * registrar; close undoes both in reverse order. The pool calls createPooledConnection with a
 * factory object. That method casts it to MuleXaPooledConnectionSupplier and wraps the handler it
 * yields in a holder. getConnectionHandler, which recovery also uses, borrows a handle from the
 * pool, and the failed flag and resource lookup are delegated to the pool.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.ResourceConfigurationException;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAPool;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAStatefulHolder;

import com.garletia.mule.runtime.bti.internal.xa.connection.MuleXaPooledConnectionSupplier;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleXAPooledConnectionHandlerResourceProducer extends AbstractMuleXAResourceProducer {

  private static final long serialVersionUID = 1;

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleXAPooledConnectionHandlerResourceProducer.class);

  /**
   * Null before init, after close and after a failed init.
   */
  private transient XAPool pool;

  /**
   * Placed into the driver properties under "constructorArgs" when the pool is built; it stays
   * empty unless setConstructorArgs ran first.
   */
  private transient Object[] constructorArgs = new Object[0];

  @Override
  public synchronized void init() {
    try {
      // The pool is built first and registration happens second, so if registration fails the
      // catch closes the pool that was just built.
      buildXAPool();
      super.init();
    } catch (Exception ex) {
      if (pool != null) {
        pool.close();
        pool = null;
      }

      // A ResourceConfigurationException, such as one from super.init, is rethrown as is. Other
      // exceptions are wrapped with the producer's unique name.
      if (ex instanceof ResourceConfigurationException) {
        throw (ResourceConfigurationException) ex;
      }

      throw new ResourceConfigurationException("cannot init MuleXAPooledConnectionHandlerResourceProducer for '"
          + getUniqueName() + "'", ex);
    }
  }

  @Override
  public synchronized void close() {
    // Returns early when there is no pool, so a second close, or a close without init, also skips
    // unregistering.
    if (pool == null) {
      return;
    }

    LOGGER.debug("closing {}", pool);
    pool.close();
    pool = null;

    super.close();
  }

  private void buildXAPool() throws Exception {
    // A second init reuses the existing pool instead of building another.
    if (pool != null) {
      return;
    }

    LOGGER.debug("building JMS XA pool for {} with {} connection(s)", getUniqueName(), getMinPoolSize());

    final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      // Anything the XAPool constructor loads through the context class loader is resolved with
      // this class's loader. The finally restores the caller's loader even if construction throws.
      Thread.currentThread().setContextClassLoader(MuleXAPooledConnectionHandlerResourceProducer.class.getClassLoader());
      // Written into this bean's driver properties just before the pool, which receives this bean,
      // is created.
      getDriverProperties().put("constructorArgs", constructorArgs);
      pool = new XAPool(this, this);

    } finally {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  /**
   * Takes effect only on the next pool build, and the array is stored as given.
   */
  public void setConstructorArgs(Object... constructorArgs) {
    this.constructorArgs = constructorArgs;
  }

  public void setFailed(boolean failed) {
    // Delegates to the pool, so init must have run first.
    this.pool.setFailed(failed);
  }

  public boolean isFailed() {
    return this.pool.isFailed();
  }

  public ConnectionHandler<XATransactionalConnection> getConnectionHandler() throws ConnectionException {
    try {
      // The pool's handle is cast to ConnectionHandler. Any failure, including a failed cast,
      // becomes a ConnectionException.
      return (ConnectionHandler<XATransactionalConnection>) pool.getConnectionHandle();
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) throws Exception {
    LOGGER.debug("creating new XA connection...");

    // The xaFactory argument must be a MuleXaPooledConnectionSupplier. Each call takes a new
    // handler from it and opens that handler's connection before wrapping both in a holder.
    final MuleXaPooledConnectionSupplier<XATransactionalConnection> connSupplier = (MuleXaPooledConnectionSupplier) xaFactory;
    final ConnectionHandler<XATransactionalConnection> connectionHandler = connSupplier.getConnection();
    final XATransactionalConnection connection = connectionHandler.getConnection();

    LOGGER.debug("created new XA connection: {}", connection);
    return new MuleXAConnectionHandlerResourceHolder(connectionHandler, connection, this);
  }

  @Override
  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    // Lookup goes through the pool, which tracks the holders it created.
    return pool.findXAResourceHolder(xaResource);
  }

  @Override
  protected ConnectionHandler<XATransactionalConnection> getRecoveryConnectionHandler() throws ConnectionException {
    // A recovery run borrows its handle from the same pool as normal use, and endRecovery releases
    // it.
    return getConnectionHandler();
  }

}
