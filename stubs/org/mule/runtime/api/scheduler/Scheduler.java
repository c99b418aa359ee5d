// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of daemon threads running submitted and scheduled tasks.
 */
public class Scheduler extends ScheduledThreadPoolExecutor {

  public Scheduler(String name, int threads) {
    super(threads, new NamedThreadFactory(name));
  }

  /**
   * Stops the scheduler: queued tasks are dropped and running ones interrupted.
   */
  public void stop() {
    // Forceful at once, whereas the runtime's Scheduler first tries a graceful shutdown.
    shutdownNow();
  }

  private static final class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    private NamedThreadFactory(String name) {
      this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, name + "." + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  }
}
