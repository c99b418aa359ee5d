// Stand-in for the host runtime: the tracer of the events the host processes.
package org.mule.runtime.tracer.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces spans to the log, at debug level.
 */
public class LoggingEventTracer<T> implements EventTracer<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoggingEventTracer.class);

  @Override
  public void endCurrentSpan(T event) {
    LOGGER.debug("Span ended for event {}", event);
  }
}
