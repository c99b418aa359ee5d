// Stand-in for the host runtime: the host's lock factory, handing out the locks of its lock provider.
package org.mule.runtime.core.internal.lock;

import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lock.LockFactory;

public class MuleLockFactory implements LockFactory, Initialisable {

  private SingleServerLockProvider lockProvider;

  public void setLockProvider(SingleServerLockProvider lockProvider) {
    this.lockProvider = lockProvider;
  }

  /**
   * Without a lock provider set, the factory uses a {@link SingleServerLockProvider} of its own.
   */
  @Override
  public void initialise() {
    if (lockProvider == null) {
      lockProvider = new SingleServerLockProvider();
    }
  }

  @Override
  public Lock createLock(String lockId) {
    return lockProvider.createLock(lockId);
  }
}
