/*
 * Counts failures per error type for one batch step, keyed by ErrorType in a plain HashMap.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.util.Preconditions;

public class DefaultBatchStepErrorSummary implements BatchStepErrorSummaryAdapter {

  private static final long serialVersionUID = 8156234709812345678L;
  private final Map<ErrorType, Long> errors = new HashMap<>();

  @Override
  public void account(BatchError error) {
    // Null errors and null error types are both rejected through Preconditions.checkArgument
    // before anything is counted.
    Preconditions.checkArgument(error != null, "Cannot register null error");
    account(error.getErrorType());
  }

  public void account(ErrorType errorType) {
    Preconditions.checkArgument(errorType != null, "Cannot register null errorType");

    // The first occurrence stores 1 and later ones store the incremented value, e.g. three errors
    // of one type give 3.
    Long count = errors.get(errorType);
    if (count == null) {
      errors.put(errorType, 1L);
    } else {
      errors.put(errorType, ++count);
    }
  }

  @Override
  public Map<ErrorType, Long> getErrorsCount() {
    // Returns the live map, not a copy.
    return errors;
  }

}
