// Stand-in for the host runtime: the host's named queues.
package org.mule.runtime.core.api.util.queue;

public interface QueueManager {

  /**
   * @return a new session over the manager's queues
   */
  QueueSession getQueueSession();
}
