// Stand-in for the host runtime: a queue seen through a queue session.
package org.mule.runtime.core.api.util.queue;

import java.io.Serializable;

/**
 * Within a transaction of its session, what is put shows to other sessions only on commit, and what is taken comes back to
 * the head of the queue on rollback. Outside a transaction each call takes effect at once.
 */
public interface Queue {

  void put(Serializable item) throws InterruptedException;

  /**
   * @return the head item, waiting at most {@code timeoutMillis} for one; null if none came
   */
  Serializable poll(long timeoutMillis) throws InterruptedException;

  int size();

  /**
   * Takes every item.
   */
  void clear();
}
