package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

/**
 * Manages the work submission for the Batch Engine
 */
public interface BatchWorkManager extends Startable, Stoppable {

  /**
   * Should be called when a new {@link BatchJobInstance} is ready to be executed.
   *
   * @param jobInstance the new {@link BatchJobInstance} ready to be executed
   */
  void executable(BatchJobInstance jobInstance);

  /**
   * Schedules the instance of a {@link BatchTransactionContext} job's execution task
   *
   * @param ctx the transaction context of the instance to be scheduled
   * @param work the work to schedule
   * @throws RejectedExecutionException if the work cannot be accepted for execution
   */
  void scheduleRecordWork(BatchTransactionContext ctx, Runnable work) throws RejectedExecutionException;

  /**
   * Schedules a management task unrelated to any specific instance of  {@link BatchJobInstance}
   * 
   * @param work The work to schedule for execution
   */
  void scheduleManagementWork(Runnable work);

  /**
   * Unlike executable, this takes the engine-side BatchJobInstanceAdapter rather than the API
   * BatchJobInstance type.
   */
  void awaitStop(BatchJobInstanceAdapter jobInstance);
}
