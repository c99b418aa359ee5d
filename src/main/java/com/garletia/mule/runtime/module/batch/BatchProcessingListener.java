package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Collection;

/**
 * This Listener is expected to be notified when certain specific events happens during the processing of a batch.
 */
public interface BatchProcessingListener {

  void onSteppingQueueDispatch(BatchJobInstanceAdapter batchJobInstance, Collection<Record> records);

  /**
   * Invoked after the {@code BatchJobInstanceAdapter} state has changed.
   */
  void onJobInstanceStateChange(BatchJobInstanceAdapter batchJobInstance);

  void onExecutableStateTransition(BatchJobInstanceAdapter batchJobInstance);

  /**
   * Stopped and finished are separate notifications, so a listener that cares about both end
   * states must handle both.
   */
  void onJobStopped(BatchJobInstanceAdapter batchJobInstance);

  void onJobFinished(BatchJobInstanceAdapter batchJobInstance);
}
