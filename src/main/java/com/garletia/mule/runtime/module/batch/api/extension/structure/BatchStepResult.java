package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;

import org.mule.api.annotation.NoImplement;

/**
 * Holds the result of a batch step's execution.
 */
@NoImplement
public interface BatchStepResult extends Serializable {

  /**
   * @return The number of records that where processed by the given step
   */
  long getReceivedRecords();

  /**
   * @return The number of records processed successfully by the given step
   */
  long getSuccessfulRecords();

  /**
   * @return The number of records that resulted in an failure in the given step
   */
  long getFailedRecords();

  /**
   * Contains the errors that occurred in the given step
   *
   * @return summary of the exceptions that occurred on failure
   * @deprecated since 4.11 in favor of {@link #getErrorSummary}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  BatchStepExceptionSummary getExceptionSummary();

  /**
   * Contains the errors that occurred in the given step
   *
   * @return summary of the errors that occurred on failure
   */
  default BatchStepErrorSummary getErrorSummary() {
    // Defaults to null so implementations that only provide the deprecated exception summary keep
    // compiling. Callers must expect null.
    return null;
  }

}
