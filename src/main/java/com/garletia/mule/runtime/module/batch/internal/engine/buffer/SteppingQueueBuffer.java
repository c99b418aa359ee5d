/*
 * A transactional queue buffer whose target is the job instance's stepping queue, looked up from
 * the batch queue manager each time a delegate is needed.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;

/**
 * A {@link TransactionalQueueBuffer} which delegates into the stepping queue of the job instance
 */
public class SteppingQueueBuffer extends TransactionalQueueBuffer {

  private static final String NAME = "batch-stepping-queue-buffer";

  public SteppingQueueBuffer(BatchEngine batchEngine, boolean exceptionsDisabled) {
    super(NAME, batchEngine, exceptionsDisabled);
  }

  @Override
  protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
    // The queue is fetched for the given instance on every call, so no queue reference is held by
    // this buffer.
    return batchQueueManager.steppingQueue(jobInstance);
  }
}
