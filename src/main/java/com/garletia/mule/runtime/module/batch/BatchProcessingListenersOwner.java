package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.api.BatchJob;

/**
 * Listeners are registered either globally, for every job including ones created later, or for a
 * single job, which must already exist on this owner.
 */
public interface BatchProcessingListenersOwner {

  /**
   * Adds a {@code BatchProcessingListener} that will be used to notify specific events for all {@code BatchJob's} that exists at
   * the time of invocation and those that are created after it.
   */
  void addBatchProcessingListener(BatchProcessingListener listener);

  /**
   * Adds a {@code BatchProcessingListener} that will be used to notify specific events for all instances of a specific
   * {@code BatchJob}.
   * 
   * @throws IllegalArgumentException if {@code batchJob} is not a job that exists on this owner.
   */
  void addBatchProcessingListener(BatchJob batchJob, BatchProcessingListener listener);

  /**
   * 
   * @param batchJob the target {@code BatchJob}.
   * @param listener the listener to remove.
   * @return {@code true} if a listener was actually removed or {@code false} otherwise.
   * @throws IllegalArgumentException if {@code batchJob} is not a job that exists on this owner.
   */
  boolean removeBatchProcessingListener(BatchJob batchJob, BatchProcessingListener listener);

  /**
   * 
   * @param listener the global listener to be removed
   * @return {@code true} if a listener was actually removed and {@code false} otherwise
   */
  boolean removeBatchProcessingListener(BatchProcessingListener listener);
}
