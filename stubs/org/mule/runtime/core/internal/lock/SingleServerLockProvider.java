// Stand-in for the host runtime: the locks of one server, one lock per key.
package org.mule.runtime.core.internal.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SingleServerLockProvider {

  private final ConcurrentMap<String, Lock> locks = new ConcurrentHashMap<>();

  /**
   * @return the lock of {@code lockId}: the same lock for every call with that id
   */
  public Lock createLock(String lockId) {
    return locks.computeIfAbsent(lockId, id -> new ReentrantLock());
  }
}
