// Stand-in for the host runtime: told when a flow starts and completes for an event.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.EnrichedNotificationInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces flows to the log, at debug level.
 */
public class FlowTraceManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlowTraceManager.class);

  /**
   * This stub only writes a debug log line and records no trace of the flow.
   */
  public void onFlowStart(EnrichedNotificationInfo notificationInfo, String flowName) {
    LOGGER.debug("Flow '{}' started for event {}", flowName, notificationInfo.getEvent().getCorrelationId());
  }

  public void onFlowComplete(EnrichedNotificationInfo notificationInfo) {
    LOGGER.debug("Flow completed for event {}", notificationInfo.getEvent().getCorrelationId());
  }
}
