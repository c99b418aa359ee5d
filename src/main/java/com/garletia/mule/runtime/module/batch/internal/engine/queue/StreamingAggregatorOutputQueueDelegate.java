/*
 * Names the queue that holds the output of one aggregator step of a batch job instance; all queue
 * behaviour comes from the streaming-aggregator base.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * Implementation for a {@link BatchQueueDelegate} for the output of an aggregator step
 */
public class StreamingAggregatorOutputQueueDelegate extends AbstractStreamingAggregatorQueueDelegate {

  public StreamingAggregatorOutputQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager,
                                                long queueTimeout, BatchStepAdapter step, ObjectSerializer serializer,
                                                MuleContext muleContext) {
    super(jobInstance, queueManager, queueTimeout, step, serializer, muleContext);
  }

  @Override
  protected String buildQueueName() {
    // Adding the step name gives each aggregator step its own output queue. The BSAOQ prefix keeps
    // the name apart from that step's input queue, which is built from the same job name, id and
    // step name.
    return String.format("BSAOQ-%s-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId(), step.getName());
  }

}
