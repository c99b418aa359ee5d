/*
 * Produces Bitronix XA resource holders for Mule queue sessions. A caller first registers a
 * session with addXaResource. On the first lookup of that session, findXAResourceHolder creates a
 * holder, caches it, and attaches a listener that unregisters the session once the holder reaches
 * CLOSED. One lock guards the registered set and the holder map together. For recovery,
 * startRecovery wraps a fresh session taken from the queue manager.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.internal.XAResourceHolderState;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceObjectFactory;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.StateChangeListener;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAResourceProducer;
import bitronix.tm.resource.common.XAStatefulHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.xa.XAResource;

import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * Exposes the queue sessions added to it as XA resources. One holder is created lazily per
 * XAResource and removed again when that holder reaches CLOSED.
 */
public class QueueManagerXaResourceProducer extends ResourceBean implements XAResourceProducer {

  private QueueManager queueManager;
  private final String uniqueName;
  /**
   * Sessions registered through addXaResource; only these can get a holder.
   */
  private final Set<XAResource> xaResources = new HashSet<>();
  /**
   * Cached holder per registered session, so repeated lookups of the same session return the same
   * holder.
   */
  private final Map<XAResource, QueueSessionResourceHolder> queueSessionResourceHolders = new HashMap<>();
  private final ReentrantLock xaResourcesLock = new ReentrantLock();
  /**
   * volatile so that a flag set by one thread is seen by other threads calling isFailed without
   * locking.
   */
  private volatile boolean failed = false;

  public QueueManagerXaResourceProducer(QueueManager queueManager, String uniqueName) {
    this.queueManager = queueManager;
    this.uniqueName = uniqueName;
  }

  /**
   * Get the unique name given to this {@link XAResourceProducer}.
   *
   * {@inheritDoc}
   */
  @Override
  public String getUniqueName() {
    return uniqueName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public XAResourceHolderState startRecovery() throws RecoveryException {
    // Each call builds a new holder around a new queue session, and that holder is neither cached
    // nor registered. It needs the queue manager, so it must run before close.
    return new XAResourceHolderState(new QueueSessionResourceHolder(queueManager.getQueueSession(), this), this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endRecovery() throws RecoveryException {
    // no-op
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isFailed() {
    return failed;
  }

  @Override
  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    // Only QueueSession resources added to this producer get a holder from it. A null return
    // means the resource is not one of them.
    if (!(xaResource instanceof QueueSession)) {
      return null;
    }
    xaResourcesLock.lock();
    try {
      // A QueueSession that was never added, or was removed after its holder closed, gets no
      // holder.
      if (!xaResources.contains(xaResource)) {
        return null;
      }
      QueueSessionResourceHolder resourceHolder = queueSessionResourceHolders.get(xaResource);
      if (resourceHolder != null) {
        return resourceHolder;
      }
      QueueSessionResourceHolder queueSessionResourceHolder =
          new QueueSessionResourceHolder(xaResource, this);
      queueSessionResourceHolder.addStateChangeEventListener(new StateChangeListener() {

        @Override
        public void stateChanged(XAStatefulHolder source, int oldState, int newState) {
          // Removal on CLOSED means a later lookup of the same session returns null until it is
          // added again.
          if (newState == XAStatefulHolder.STATE_CLOSED) {
            removeXaResource(((QueueSessionResourceHolder) source).getXAResource());
          }
        }

        @Override
        public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {

        }
      });
      queueSessionResourceHolders.put(xaResource, queueSessionResourceHolder);
      return queueSessionResourceHolder;
    } finally {
      xaResourcesLock.unlock();
    }
  }

  @Override
  public void init() {}

  @Override
  public void close() {
    // Unregisters the producer and drops the queue manager; registered sessions and cached holders
    // are not cleared here.
    ResourceRegistrar.unregister(this);
    queueManager = null;
  }

  @Override
  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) throws Exception {
    // Not used
    return null;
  }

  @Override
  public Reference getReference() throws NamingException {
    // The Reference lets JNDI rebuild the producer through ResourceObjectFactory from the
    // uniqueName address alone.
    return new Reference(QueueManagerXaResourceProducer.class.getName(),
                         new StringRefAddr("uniqueName", getUniqueName()),
                         ResourceObjectFactory.class.getName(), null);
  }

  public void addXaResource(XAResource session) {
    xaResourcesLock.lock();
    try {
      xaResources.add(session);
    } finally {
      xaResourcesLock.unlock();
    }
  }

  /**
   * Called directly and from the holder's state listener; the lock is reentrant, so a thread that
   * already holds it can still enter.
   */
  public void removeXaResource(XAResource xaResource) {
    xaResourcesLock.lock();
    try {
      xaResources.remove(xaResource);
      queueSessionResourceHolders.remove(xaResource);
    } finally {
      xaResourcesLock.unlock();
    }
  }
}
