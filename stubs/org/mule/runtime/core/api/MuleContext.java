// Stand-in for the host runtime: the application's context, also its registry.
package org.mule.runtime.core.api;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.util.queue.QueueManager;

public interface MuleContext {

  /**
   * The id of the application.
   */
  String getId();

  /**
   * @return a new id, unique on every call
   */
  String getUniqueIdString();

  MuleConfiguration getConfiguration();

  /**
   * @return the configuration that the application's schedulers start from
   */
  SchedulerConfig getSchedulerBaseConfig();

  QueueManager getQueueManager();

  /**
   * Fills the {@code @Inject} fields and setters of {@code object}: by name when also {@code @Named}, otherwise by type.
   *
   * @return {@code object}
   */
  <T> T inject(T object);
}
