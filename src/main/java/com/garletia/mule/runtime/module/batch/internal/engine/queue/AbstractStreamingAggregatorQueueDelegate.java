/*
 * Adds, on top of the base queue delegate, the batch step whose streaming aggregator the queue
 * serves. Building the queue name is left to subclasses.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * Base class for the queues of the streaming aggregator of a given step.
 */
public abstract class AbstractStreamingAggregatorQueueDelegate extends AbstractBatchQueueDelegate {

  protected final BatchStepAdapter step;

  public AbstractStreamingAggregatorQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager,
                                                  long queueTimeout, BatchStepAdapter step, ObjectSerializer serializer,
                                                  MuleContext muleContext) {
    super(jobInstance, queueManager, queueTimeout, serializer, muleContext);
    // Kept for the subclasses' queue-name building. The base constructor never calls
    // buildQueueName, so this is set before the name is first needed.
    this.step = step;
  }
}
