package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

/**
 * Base class for {@link TransactionalQueueBuffer}s bound to the streaming aggregator of a given step
 */
public abstract class AbstractStreamingAggregatorQueueBuffer extends TransactionalQueueBuffer {

  /**
   * Step whose streaming aggregator this buffer serves. It is fixed at construction and read
   * directly by subclasses.
   */
  protected final BatchStepAdapter step;

  public AbstractStreamingAggregatorQueueBuffer(String id, BatchEngine batchEngine, BatchStepAdapter step,
                                                boolean exceptionsDisabled) {
    super(id, batchEngine, exceptionsDisabled);
    this.step = step;
  }
}
