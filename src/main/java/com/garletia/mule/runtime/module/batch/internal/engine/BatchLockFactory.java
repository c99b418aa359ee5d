package com.garletia.mule.runtime.module.batch.internal.engine;

import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.internal.lock.MuleLockFactory;
import org.mule.runtime.core.internal.lock.SingleServerLockProvider;

/**
 * Provides consistent {@link Lock} instances given a lock id relying on a {@link MuleLockFactory} instance
 */
public class BatchLockFactory implements Initialisable {

  /**
   * Set only by initialise, so createLock called before initialise fails with a
   * NullPointerException.
   */
  private MuleLockFactory lockFactory;

  @Override
  public void initialise() throws InitialisationException {
    // Each initialise builds a fresh factory. Locks handed out before a second initialise still
    // come from the earlier one.
    lockFactory = new MuleLockFactory();
    lockFactory.setLockProvider(new SingleServerLockProvider());
    lockFactory.initialise();
  }

  /**
   * @return an instance of {@link Lock} valid for the given {@code id}
   */
  public Lock createLock(String id) {
    return lockFactory.createLock(id);
  }
}
