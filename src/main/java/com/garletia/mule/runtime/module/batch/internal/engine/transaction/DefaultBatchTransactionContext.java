/*
 * Wraps one queue session and the counters of the block run in it. beginTransaction opens the
 * session's transaction and registers the context with its factory; commit or rollback end it,
 * deregister it and complete the resolution callback. Without a prior beginTransaction, commit and
 * rollback do nothing. The same context may begin again after it resolved.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * A {@link BatchTransactionContext} over a session of the host's queue manager. Commit and rollback end the current
 * transaction, if there is one.
 */
public class DefaultBatchTransactionContext implements BatchTransactionContext {

  private final String id = UUID.randomUUID().toString();
  private final BatchJobAdapter job;
  private final QueueSession queueSession;
  private final DefaultBatchTransactionContextFactory factory;
  /**
   * Volatile because getJobInstance and updateJobInstance are not synchronized.
   */
  private volatile BatchJobInstanceAdapter jobInstance;
  private int blockSize;
  private int processedRecords;
  private boolean inTransaction;
  private CompletableFuture<Void> resolutionCallback = new CompletableFuture<>();

  public DefaultBatchTransactionContext(BatchJobAdapter job, BatchJobInstanceAdapter jobInstance, QueueSession queueSession,
                                        DefaultBatchTransactionContextFactory factory) {
    this.job = job;
    this.jobInstance = jobInstance;
    this.queueSession = queueSession;
    this.factory = factory;
    this.blockSize = job.getBlockSize();
  }

  @Override
  public synchronized void ackProcessedRecords(int processedRecords) {
    this.processedRecords += processedRecords;
  }

  @Override
  public void ackSingleRecordProcessed() {
    ackProcessedRecords(1);
  }

  @Override
  public synchronized boolean isBlockCompleted() {
    // With blockSize 100, acks of 60 and then 40 make it true, and counts past the size stay true.
    return processedRecords >= blockSize;
  }

  /**
   * Also starts a new count of processed records and a new resolution callback.
   */
  @Override
  public synchronized void beginTransaction() throws ResourceManagerException {
    queueSession.begin();
    inTransaction = true;
    processedRecords = 0;
    // A callback is replaced only once completed, so one taken before the first begin is the one
    // completed when that transaction ends.
    if (resolutionCallback.isDone()) {
      resolutionCallback = new CompletableFuture<>();
    }
    factory.opened(this);
  }

  @Override
  public synchronized void commit() throws ResourceManagerException {
    // Only an open transaction is committed, so a second commit, or a commit after rollback, does
    // nothing.
    if (inTransaction) {
      queueSession.commit();
      resolved();
    }
  }

  @Override
  public synchronized void rollback() throws ResourceManagerException {
    if (inTransaction) {
      queueSession.rollback();
      resolved();
    }
  }

  /**
   * The flag and the factory are updated before the callback completes, so code it wakes sees the
   * context closed and no longer counted as open. Dependents without an async stage run on this
   * thread while the context's lock is held.
   */
  private void resolved() {
    inTransaction = false;
    factory.closed(this);
    resolutionCallback.complete(null);
  }

  @Override
  public Serializable getId() {
    return id;
  }

  @Override
  public BatchJobAdapter getJob() {
    return job;
  }

  @Override
  public BatchJobInstanceAdapter getJobInstance() {
    return jobInstance;
  }

  @Override
  public void updateJobInstance(BatchJobInstanceAdapter jobInstance) {
    this.jobInstance = jobInstance;
  }

  @Override
  public Queue getQueue(String queueName) {
    return queueSession.getQueue(queueName);
  }

  @Override
  public synchronized int getBlockSize() {
    return blockSize;
  }

  @Override
  public synchronized void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  @Override
  public synchronized CompletableFuture<Void> getResolutionCallback() {
    return resolutionCallback;
  }
}
