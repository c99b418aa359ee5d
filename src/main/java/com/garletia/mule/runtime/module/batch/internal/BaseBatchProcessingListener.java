package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Collection;

/**
 * Simple base implementation for creating custom batch processing listeners
 */
public class BaseBatchProcessingListener implements BatchProcessingListener {

  /**
   * Every callback is an empty no-op that never throws. A subclass overrides only the events it
   * needs and inherits silent handling for the rest.
   */
  @Override
  public void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records) {
    // default implementation does nothing
  }

  @Override
  public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance) {
    // default implementation does nothing
  }

  @Override
  public void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance) {
    // default implementation does nothing
  }

  @Override
  public void onJobStopped(BatchJobInstanceAdapter jobInstance) {
    // default implementation does nothing
  }

  @Override
  public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
    // default implementation does nothing
  }

}
