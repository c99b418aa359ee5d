// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.scheduler;

/**
 * Settings for a scheduler to create; each {@code with} method gives a changed copy.
 */
public final class SchedulerConfig {

  private final String schedulerName;

  private SchedulerConfig(String schedulerName) {
    this.schedulerName = schedulerName;
  }

  public static SchedulerConfig config() {
    return new SchedulerConfig(null);
  }

  public SchedulerConfig withName(String schedulerName) {
    return new SchedulerConfig(schedulerName);
  }

  public String getSchedulerName() {
    return schedulerName;
  }
}
