// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's default alerting: each alert is logged as a warning.
 */
public class LoggingAlertingSupport implements AlertingSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoggingAlertingSupport.class);

  @Override
  public void triggerAlert(String alertName, Object alertData) {
    LOGGER.warn("Alert {}: {}", alertName, alertData);
  }
}
