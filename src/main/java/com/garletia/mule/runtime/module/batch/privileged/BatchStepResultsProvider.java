package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

import java.util.Map;

/**
 * A job result that exposes the results of all its steps.
 */
public interface BatchStepResultsProvider {

  /**
   * @return the result of each step, by step name
   */
  Map<String, BatchStepResult> getBatchStepResults();
}
