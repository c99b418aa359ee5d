/*
 * Extends the public job view with what the engine needs to run a job: step lookup by name for
 * routing records, the block size for taking records from queues, the on complete hook and the
 * runtime context.
 */
package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.api.BatchJob;

import org.mule.runtime.core.api.MuleContext;

/**
 * The engine's view of a {@link BatchJob}.
 */
public interface BatchJobAdapter extends BatchJob {

  /**
   * @param stepId the name of one of the job's steps
   * @return that step
   */
  BatchStepAdapter getStepById(String stepId);

  /**
   * @return how many records are taken from the job's queues at once
   */
  int getBlockSize();

  /**
   * Runs the job's on complete processor, if it has one, on the result of {@code jobInstance}.
   */
  void executeOnComplete(BatchJobInstanceAdapter jobInstance);

  MuleContext getMuleContext();
}
