/*
 * Buffers the records of a streaming aggregator through its parent class, and on flush writes them
 * into the step's input queue for their job instance. The queue is reached through a delegate
 * built on each call from the engine's serializer and the Mule queue manager. The parent receives
 * the engine, the step and the exceptions flag, and builds its name from the step's name.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.StreamingAggregatorInputQueueDelegate;

import org.mule.runtime.core.api.MuleContext;

/**
 * The buffer the streaming aggregator of a step writes its records through: on flush, they go into the step's
 * {@link StreamingAggregatorInputQueueDelegate} of their job instance.
 */
public class StreamingAggregatorInputQueueBuffer extends AbstractStreamingAggregatorQueueBuffer {

  /**
   * Kept here as well as handed to the parent, because getDelegate needs the engine's serializer.
   */
  private final BatchEngine batchEngine;
  private final MuleContext muleContext;

  public StreamingAggregatorInputQueueBuffer(BatchEngine batchEngine, BatchStepAdapter step, boolean exceptionsDisabled,
                                             MuleContext muleContext) {
    super("batch-streaming-aggregator-" + step.getName(), batchEngine, step, exceptionsDisabled);
    this.batchEngine = batchEngine;
    this.muleContext = muleContext;
  }

  /**
   * The queue is named after the instance and the step, so each call gives a delegate over the same queue. Records are only
   * taken from it once known to be there, so taking them does not wait.
   */
  @Override
  protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
    // A new delegate is created on every call. Callers such as releaseResources and size may
    // therefore hold different delegate objects over the same queue.
    return new StreamingAggregatorInputQueueDelegate(jobInstance, muleContext.getQueueManager(), 0, step,
                                                     batchEngine.getSerializer(), muleContext);
  }
}
