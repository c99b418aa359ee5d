package com.garletia.mule.runtime.module.batch.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.Queue;

/**
 * Wraps the context of the transaction managed by a {@link BatchTransactionContextFactory}
 */
@NoImplement
public interface BatchTransactionContext {

  /**
   * The count passed here is the number of records to acknowledge at once.
   * ackSingleRecordProcessed covers the one-record case.
   */
  void ackProcessedRecords(int processedRecords);

  void ackSingleRecordProcessed();

  boolean isBlockCompleted();

  /**
   * Opens the transaction that commit or rollback later ends. All three declare
   * ResourceManagerException.
   */
  void beginTransaction() throws ResourceManagerException;

  /**
   * Commits the transaction
   *
   * @throws ResourceManagerException if the transaction fails to be committed
   */
  void commit() throws ResourceManagerException;

  /**
   * Rolls back the underlying transaction
   *
   * @throws ResourceManagerException if the rollback operation fails
   */
  void rollback() throws ResourceManagerException;

  Serializable getId();

  BatchJobAdapter getJob();

  BatchJobInstanceAdapter getJobInstance();

  Queue getQueue(String queueName);

  int getBlockSize();

  void updateJobInstance(BatchJobInstanceAdapter jobInstance);

  void setBlockSize(int blockSize);

  /**
   * Future with no value. Callers chain on it to learn when the transaction has been resolved.
   */
  CompletableFuture<Void> getResolutionCallback();

}
