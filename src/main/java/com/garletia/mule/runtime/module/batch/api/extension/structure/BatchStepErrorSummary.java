package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;
import java.util.Map;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.message.ErrorType;

/**
 * Holds the information of all errors of a step.
 */
@NoImplement
public interface BatchStepErrorSummary extends Serializable {

  /**
   * @return the number of occurrences for each failure
   */
  Map<ErrorType, Long> getErrorsCount();

}
