/*
 * Names the queue that feeds one aggregator step of a batch job instance; all queue behaviour
 * comes from the streaming-aggregator base.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * Implementation for a {@link BatchQueueDelegate} for the input of an aggregator step
 */
public class StreamingAggregatorInputQueueDelegate extends AbstractStreamingAggregatorQueueDelegate {

  public StreamingAggregatorInputQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager,
                                               long queueTimeout, BatchStepAdapter step, ObjectSerializer serializer,
                                               MuleContext muleContext) {
    super(jobInstance, queueManager, queueTimeout, step, serializer, muleContext);
  }

  @Override
  protected String buildQueueName() {
    // Adding the step name gives each aggregator step of an instance its own input queue. The
    // BSAIQ prefix keeps the name apart from that step's output queue and from the stepping queue.
    return String.format("BSAIQ-%s-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId(), step.getName());
  }

}
