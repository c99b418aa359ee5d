// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.scheduler;

import reactor.core.scheduler.Schedulers;

/**
 * Creates the schedulers the application runs its work on.
 */
public class SchedulerService {

  private static final int IO_THREADS = Math.max(4, 2 * Runtime.getRuntime().availableProcessors());

  /**
   * @return a new scheduler for blocking (I/O) work, named after the config
   */
  public Scheduler ioScheduler(SchedulerConfig config) {
    // Each call builds its own thread pool here, while the runtime's schedulers share theirs.
    return new Scheduler(config.getSchedulerName(), IO_THREADS);
  }

  /**
   * @return whether the current thread is meant for non-blocking CPU work (a Reactor non-blocking thread), so it must not
   *         wait
   */
  public boolean isCurrentThreadForCpuWork() {
    return Schedulers.isInNonBlockingThread();
  }
}
