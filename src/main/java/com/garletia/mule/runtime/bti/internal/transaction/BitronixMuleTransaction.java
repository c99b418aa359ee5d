/*
 * Adapts a Bitronix transaction, which speaks javax.transaction, to the jakarta.transaction
 * Transaction interface. Each method calls the same method on the delegate and rethrows each javax
 * exception as the jakarta exception of the same name, with the message copied and the original as
 * cause. Synchronizations are wrapped in javax ones that forward both callbacks. A host queue
 * session being enlisted is also handed to the queue manager producer. The static commit and adapt
 * helpers are shared with the manager, which commits through them too.
 */
package com.garletia.mule.runtime.bti.internal.transaction;

import com.garletia.mule.runtime.bti.internal.xa.QueueManagerXaResourceProducer;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Synchronization;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;

import javax.transaction.xa.XAResource;

import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * A Bitronix (javax.transaction) transaction seen through jakarta.transaction. Two adapters over the
 * same Bitronix transaction are equal.
 */
class BitronixMuleTransaction implements Transaction {

  /**
   * equals, hashCode and toString all go to it, so adapters built at different times for the same
   * transaction compare equal and hash alike.
   */
  private final javax.transaction.Transaction delegate;
  /**
   * Takes the queue sessions enlisted here, so that they enlist as its own. Null when the manager
   * has no context.
   */
  private final QueueManagerXaResourceProducer queueManagerResourceProducer;

  BitronixMuleTransaction(javax.transaction.Transaction delegate, QueueManagerXaResourceProducer queueManagerResourceProducer) {
    this.delegate = delegate;
    this.queueManagerResourceProducer = queueManagerResourceProducer;
  }

  /**
   * Lets the manager's resume hand Bitronix its own transaction back.
   */
  javax.transaction.Transaction getDelegate() {
    return delegate;
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
    // The method reference defers the call, so the shared helper can map all four javax exceptions
    // of commit.
    commit(delegate::commit);
  }

  @Override
  public boolean delistResource(XAResource xaResource, int flag) throws SystemException {
    try {
      return delegate.delistResource(xaResource, flag);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public boolean enlistResource(XAResource xaResource) throws RollbackException, SystemException {
    // Done before the delegate enlists, and kept even if that enlistment then fails; any other
    // resource, or any resource when there is no producer, goes only to Bitronix.
    if (queueManagerResourceProducer != null && xaResource instanceof QueueSession) {
      queueManagerResourceProducer.addXaResource(xaResource);
    }
    try {
      return delegate.enlistResource(xaResource);
    } catch (javax.transaction.RollbackException e) {
      throw adapt(new RollbackException(e.getMessage()), e);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public int getStatus() throws SystemException {
    try {
      return delegate.getStatus();
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public void registerSynchronization(Synchronization synchronization) throws RollbackException, SystemException {
    try {
      // A new javax wrapper is made on each call; the afterCompletion status passes through
      // unchanged, as both APIs use the same Status codes.
      delegate.registerSynchronization(new javax.transaction.Synchronization() {

        @Override
        public void beforeCompletion() {
          synchronization.beforeCompletion();
        }

        @Override
        public void afterCompletion(int status) {
          synchronization.afterCompletion(status);
        }
      });
    } catch (javax.transaction.RollbackException e) {
      throw adapt(new RollbackException(e.getMessage()), e);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public void rollback() throws SystemException {
    try {
      delegate.rollback();
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public void setRollbackOnly() throws SystemException {
    try {
      delegate.setRollbackOnly();
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public boolean equals(Object other) {
    // Only another adapter can be equal; a raw Bitronix transaction never is, not even the
    // delegate itself.
    return other instanceof BitronixMuleTransaction && delegate.equals(((BitronixMuleTransaction) other).delegate);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public String toString() {
    return delegate.toString();
  }

  /**
   * A Bitronix commit, of the manager or of a transaction.
   */
  interface Commit {

    /**
     * Declares the four javax exceptions, so a method reference to either Bitronix commit fits it.
     */
    void run() throws javax.transaction.RollbackException, javax.transaction.HeuristicMixedException,
        javax.transaction.HeuristicRollbackException, javax.transaction.SystemException;
  }

  /**
   * Catches each javax exception in turn and throws its jakarta twin; unchecked exceptions pass
   * through as they are.
   */
  static void commit(Commit commit) throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
      SystemException {
    try {
      commit.run();
    } catch (javax.transaction.RollbackException e) {
      throw adapt(new RollbackException(e.getMessage()), e);
    } catch (javax.transaction.HeuristicMixedException e) {
      throw adapt(new HeuristicMixedException(e.getMessage()), e);
    } catch (javax.transaction.HeuristicRollbackException e) {
      throw adapt(new HeuristicRollbackException(e.getMessage()), e);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  /**
   * The jakarta exception, caused by the javax one that Bitronix threw.
   */
  static <E extends Exception> E adapt(E jakartaException, Exception javaxException) {
    // initCause throws IllegalStateException on an exception that already has a cause, so callers
    // pass a new exception built from a message only, as every call here does.
    jakartaException.initCause(javaxException);
    return jakartaException;
  }
}
