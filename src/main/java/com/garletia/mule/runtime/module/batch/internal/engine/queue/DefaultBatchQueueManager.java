/*
 * Creates the stepping queue delegate of a job instance on first request and caches it by instance
 * id until disposeQueues drops it. Each delegate waits up to QUEUE_TIMEOUT for a first record. It
 * gets the single listener found for the instance's job at creation time.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;
import static java.util.Collections.singletonList;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * Keeps one {@link SteppingQueueDelegate} per job instance over the host's {@link QueueManager}; its records are serialized
 * with the engine's serializer and its dispatches reach the listeners of the instance's job.
 */
public class DefaultBatchQueueManager implements BatchQueueManager {

  /**
   * How long taking records from an empty queue waits for the first one, in milliseconds.
   */
  private static final long QUEUE_TIMEOUT = 100;

  @Inject
  @Named(BATCH_ENGINE)
  private BatchEngine batchEngine;

  @Inject
  private MuleContext muleContext;

  private final Map<String, BatchQueueDelegate> steppingQueues = new ConcurrentHashMap<>();

  @Override
  public BatchQueueDelegate steppingQueue(BatchJobInstanceAdapter jobInstance) {
    // computeIfAbsent creates at most one delegate per id, even under concurrent calls, and
    // instance objects that share an id share a delegate.
    return steppingQueues.computeIfAbsent(jobInstance.getId(), id -> newSteppingQueue(jobInstance));
  }

  private BatchQueueDelegate newSteppingQueue(BatchJobInstanceAdapter jobInstance) {
    BatchProcessingListener listener = batchEngine.getListener(batchEngine.getJob(jobInstance.getOwnerJobName()));
    return new SteppingQueueDelegate(jobInstance, muleContext.getQueueManager(), QUEUE_TIMEOUT, batchEngine.getSerializer(),
                                     muleContext, singletonList(listener));
  }

  @Override
  public void disposeQueues(BatchJobInstanceAdapter jobInstance) {
    // Goes through steppingQueue, so an instance with no cached delegate gets one built just to be
    // cleared and removed.
    steppingQueue(jobInstance).clear();
    // A later steppingQueue call for the same id builds a new delegate.
    steppingQueues.remove(jobInstance.getId());
  }
}
