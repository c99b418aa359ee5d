/*
 * Adds to the public instance view the setters that the engine and the loading job use: the
 * status, which is changed through BatchEngine.changeStatus, the record count, which is set once
 * loading ends, and the name of the queue holding its records.
 */
package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;

/**
 * The engine's view of a {@link BatchJobInstance}, which it moves through its states.
 */
public interface BatchJobInstanceAdapter extends BatchJobInstance {

  void setStatus(BatchJobInstanceStatus status);

  /**
   * Sets the number of records the instance loaded.
   */
  void setRecordCount(long recordCount);

  /**
   * @return what the instance keeps of the event that started it
   */
  BatchEventWithSpan getBatchEvent();

  String getQueueName();

  void setQueueName(String queueName);
}
