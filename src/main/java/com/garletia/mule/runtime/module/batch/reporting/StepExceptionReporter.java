/*
 * Logs each exception met while aggregating one batch step's records, with the step name,
 * exception class and message. Whether the stack trace is printed depends on whether the
 * reporter's own ExceptionHistory accepts the exception.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import com.garletia.mule.runtime.module.batch.exception.ExceptionHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the exceptions found by the aggregator of a batch step. The full stack trace of an exception is only logged the first
 * time that trace appears for its type. Later occurrences are logged without it.
 *
 * @deprecated since 4.11 in favor of {@link StepErrorReporter}
 */
@Deprecated(since = "4.11", forRemoval = true)
public class StepExceptionReporter {

  private static final Logger logger = LoggerFactory.getLogger(StepExceptionReporter.class);

  private final String stepName;
  private final ExceptionHistory history = new ExceptionHistory();

  public StepExceptionReporter(String stepName) {
    this.stepName = stepName;
  }

  /**
   * @param e an exception found while aggregating records of this reporter's step
   */
  public void report(Exception e) {
    String message = String.format("Found exception of type '%s' while aggregating records on step '%s': %s",
                                   e.getClass().getName(), stepName, e.getMessage());
    if (history.add(e)) {
      // SLF4J treats a trailing Throwable argument as the exception to log, so this prints its
      // stack trace along with the message.
      logger.error(message, e);
    } else {
      // The exception is left out here, so SLF4J prints no stack trace.
      logger.error(message + " (stack trace already logged)");
    }
  }
}
