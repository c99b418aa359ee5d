package com.garletia.mule.runtime.module.batch.engine.queue;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

/**
 * Hands out the queues of each job instance.
 */
public interface BatchQueueManager {

  /**
   * @return the queue holding the records of {@code jobInstance} that wait for their next step
   */
  BatchQueueDelegate steppingQueue(BatchJobInstanceAdapter jobInstance);

  /**
   * Discards the records left in the queues of {@code jobInstance} and forgets them.
   */
  void disposeQueues(BatchJobInstanceAdapter jobInstance);
}
