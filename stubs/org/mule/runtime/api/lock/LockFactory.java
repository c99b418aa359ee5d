// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

/**
 * Hands out one lock per id: every call with the same id gives a lock guarding the same resource.
 */
public interface LockFactory {

  Lock createLock(String lockId);
}
