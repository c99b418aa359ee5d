package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;
import java.util.Map;

import org.mule.api.annotation.NoImplement;

/**
 * Holds information of all exceptions which occurred during a given step.
 *
 * @deprecated since 4.11 in favor of {@link BatchStepErrorSummary#getErrorsCount()}
 */
@Deprecated(since = "4.11", forRemoval = true)
@NoImplement
public interface BatchStepExceptionSummary extends Serializable {

  /**
   * @return a map where the keys are the exception classes and the values the amount of occurrences of each exception
   */
  Map<Class<? extends Exception>, Long> getExceptionsCount();

}
