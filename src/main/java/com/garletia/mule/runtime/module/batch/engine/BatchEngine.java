/*
 * Declares the contract that jobs and their instances are driven through. A job registers itself,
 * and each instance it loads is handed to execute. Processed records come back through
 * updateStatisticsAndRoute. The instance ends in finishExecution, either directly or after
 * stopResumableExecution, resumeExecution or cancel. The engine also hands the loading side the
 * shared services it needs: the queue manager, the transaction context factory and the record
 * serializer.
 */
package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.serialization.ObjectSerializer;

/**
 * Runs the instances of the batch jobs registered with it, from the moment their records are loaded until they finish.
 */
public interface BatchEngine {

  /**
   * Makes {@code job} known to the engine, so its instances can run.
   */
  void registerJob(BatchJobAdapter job);

  /**
   * Every job passed to registerJob.
   */
  Collection<BatchJob> getBatchJobs();

  /**
   * @return the registered job of that name
   * @throws IllegalArgumentException if no such job is registered
   */
  BatchJobAdapter getJob(String jobName);

  /**
   * Hands DefaultBatchJob the queues its loading buffer fills.
   */
  BatchQueueManager getBatchQueueManager();

  /**
   * Creates the per-instance transaction contexts that loading and record dispatch run within.
   */
  BatchTransactionContextFactory getTransactionContextFactory();

  /**
   * @return the serializer the records are put into queues with
   */
  ObjectSerializer getSerializer();

  /**
   * @return a listener passing each event on to the global listeners and to those of {@code job}
   */
  BatchProcessingListener getListener(BatchJob job);

  /**
   * Moves {@code jobInstance} to {@code status} and tells the listeners.
   */
  void changeStatus(BatchJobInstanceAdapter jobInstance, BatchJobInstanceStatus status);

  /**
   * Starts processing the records that {@code jobInstance} loaded.
   */
  void execute(BatchJobInstanceAdapter jobInstance);

  /**
   * Counts {@code records}, which passed their current step in the block of {@code ctx}, in the instance's result, and routes
   * each to its next step.
   *
   * @return the job instance of {@code ctx} as it is after the update
   */
  BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext ctx, List<Record> records);

  /**
   * Ends the execution of {@code jobInstance}: stops its clock, settles its final status, runs the job's on complete
   * processor if {@code executeOnComplete}, discards the records left in its queues and tells the listeners.
   */
  void finishExecution(BatchJobInstanceAdapter jobInstance, boolean executeOnComplete) throws MuleException;

  /**
   * Stops processing {@code jobInstance}, keeping its records so that it can be resumed.
   */
  void stopResumableExecution(BatchJobInstanceAdapter jobInstance) throws MuleException;

  /**
   * Restarts an instance stopped by stopResumableExecution, with the records it kept.
   */
  void resumeExecution(BatchJobInstanceAdapter jobInstance) throws MuleException;

  /**
   * Stops {@code jobInstance} for good, discarding its records.
   */
  void cancel(BatchJobInstanceAdapter jobInstance) throws MuleException;

  /**
   * Cancels, one by one, every instance that is loading or executing.
   */
  void cancelAllRunningInstance() throws MuleException;
}
