/*
 * Logs each error met while aggregating one batch step's records, with the step name, error type
 * and description. Whether the error's stack trace is included depends on whether the reporter's
 * own ErrorHistory accepts the error.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import static java.lang.System.lineSeparator;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.error.ErrorHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the errors found by the aggregator of a batch step. The full stack trace of an error is only logged the first time that
 * trace appears for its error type. Later occurrences are logged without it.
 */
public class StepErrorReporter {

  private static final Logger logger = LoggerFactory.getLogger(StepErrorReporter.class);

  private final String stepName;
  /**
   * Each reporter has its own history, so errors reported by two reporters, even for the same step
   * name, are tracked separately.
   */
  private final ErrorHistory history = new ErrorHistory();

  public StepErrorReporter(String stepName) {
    this.stepName = stepName;
  }

  /**
   * @param error an error found while aggregating records of this reporter's step
   */
  public void report(BatchError error) {
    String message = String.format("Found error of type '%s' while aggregating records on step '%s': %s",
                                   error.getErrorType(), stepName, error.getDescription());
    // When add returns true, the stack trace is appended after a line separator; otherwise the
    // same message is logged with a short note in place of the trace.
    if (history.add(error)) {
      logger.error(message + lineSeparator() + error.getStackTrace());
    } else {
      logger.error(message + " (stack trace already logged)");
    }
  }
}
