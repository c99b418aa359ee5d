/*
 * Implements the host's transaction manager over Bitronix. Each method fetches Bitronix's manager
 * through TransactionManagerServices, calls the javax method of the same name and rethrows javax
 * exceptions as their jakarta twins via adapt. Returned transactions are wrapped in
 * BitronixMuleTransaction, carrying this instance's queue manager producer. resume accepts only
 * such wrappers and unwraps them. With a MuleContext, the constructor also registers the context's
 * queue manager as a Bitronix resource, and shutdown closes that producer before stopping Bitronix
 * if it still runs.
 */
package com.garletia.mule.runtime.bti.internal.transaction;

import static com.garletia.mule.runtime.bti.internal.transaction.BitronixMuleTransaction.adapt;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceConfigurationException;
import bitronix.tm.resource.ResourceRegistrar;

import com.garletia.mule.runtime.bti.internal.xa.QueueManagerXaResourceProducer;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;

import org.mule.runtime.core.api.MuleContext;

/**
 * Bitronix's transaction manager (javax.transaction) seen through jakarta.transaction. Every call goes
 * to the transaction manager that Bitronix runs at that moment, starting it when none runs, so
 * several instances share it and an instance keeps working after another one shut it down.
 */
public class BitronixMuleTransactionManager implements MuleTransactionManager {

  /**
   * Lets sessions of the context's queue manager enlist in Bitronix transactions. Null when the
   * manager was created without a context.
   */
  private final QueueManagerXaResourceProducer queueManagerResourceProducer;

  /**
   * Starts Bitronix's transaction manager.
   */
  public BitronixMuleTransactionManager() {
    // The returned manager is dropped; the call is made so that Bitronix runs before the first
    // transaction call.
    bitronix();
    queueManagerResourceProducer = null;
  }

  /**
   * Starts Bitronix's transaction manager and registers the context's queue manager with it, which
   * runs the queue manager's recovery.
   */
  public BitronixMuleTransactionManager(MuleContext muleContext) {
    bitronix();
    queueManagerResourceProducer =
        new QueueManagerXaResourceProducer(muleContext.getQueueManager(), "mule-queue-manager-" + muleContext.getId());
    try {
      ResourceRegistrar.register(queueManagerResourceProducer);
    } catch (RecoveryException e) {
      // The checked RecoveryException becomes Bitronix's unchecked ResourceConfigurationException,
      // so construction fails with the resource's name in the message.
      throw new ResourceConfigurationException("cannot register queue manager '"
          + queueManagerResourceProducer.getUniqueName() + "'", e);
    }
  }

  /**
   * Unregisters the queue manager and shuts Bitronix's transaction manager down. A later call on any
   * instance starts a new one.
   */
  public void shutdown() {
    if (queueManagerResourceProducer != null) {
      queueManagerResourceProducer.close();
    }
    // Checked first because bitronix() would start a fresh manager only to stop it; a second
    // shutdown therefore only closes the producer again.
    if (TransactionManagerServices.isTransactionManagerRunning()) {
      bitronix().shutdown();
    }
  }

  /**
   * Returns the running manager, or starts a new one, which is how calls after a shutdown bring
   * Bitronix back.
   */
  private static BitronixTransactionManager bitronix() {
    return TransactionManagerServices.getTransactionManager();
  }

  @Override
  public void begin() throws NotSupportedException, SystemException {
    try {
      bitronix().begin();
    } catch (javax.transaction.NotSupportedException e) {
      throw adapt(new NotSupportedException(e.getMessage()), e);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
    // Commits the current thread's transaction through the shared helper, which maps the four
    // javax exceptions.
    BitronixMuleTransaction.commit(bitronix()::commit);
  }

  @Override
  public void rollback() throws SystemException {
    try {
      bitronix().rollback();
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public int getStatus() throws SystemException {
    try {
      return bitronix().getStatus();
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public Transaction getTransaction() throws SystemException {
    try {
      // wrap keeps null as null, so a thread with no transaction gets null rather than an adapter.
      return wrap(bitronix().getTransaction());
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public void setRollbackOnly() throws SystemException {
    try {
      bitronix().setRollbackOnly();
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public void setTransactionTimeout(int seconds) throws SystemException {
    try {
      bitronix().setTransactionTimeout(seconds);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  @Override
  public Transaction suspend() throws SystemException {
    try {
      // The suspended transaction comes back wrapped; passing that wrapper to resume restores it.
      return wrap(bitronix().suspend());
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  /**
   * Only a transaction that this class handed out can be resumed.
   */
  @Override
  public void resume(Transaction transaction) throws InvalidTransactionException, SystemException {
    // A foreign Transaction or null is refused before Bitronix sees it: null gives the message
    // "not a Bitronix transaction: null".
    if (!(transaction instanceof BitronixMuleTransaction)) {
      throw new InvalidTransactionException("not a Bitronix transaction: " + transaction);
    }
    try {
      bitronix().resume(((BitronixMuleTransaction) transaction).getDelegate());
    } catch (javax.transaction.InvalidTransactionException e) {
      throw adapt(new InvalidTransactionException(e.getMessage()), e);
    } catch (javax.transaction.SystemException e) {
      throw adapt(new SystemException(e.getMessage()), e);
    }
  }

  private Transaction wrap(javax.transaction.Transaction transaction) {
    // Each call builds a new adapter; adapters for one transaction compare equal through the
    // delegate, so compare them with equals rather than identity.
    return transaction == null ? null : new BitronixMuleTransaction(transaction, queueManagerResourceProducer);
  }
}
