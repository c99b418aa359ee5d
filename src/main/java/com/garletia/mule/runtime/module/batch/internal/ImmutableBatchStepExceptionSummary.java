package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable version of {@link BatchStepExceptionSummary}
 *
 * @deprecated see javadocs of related {@link ImmutableBatchJobInstance} class for more info.
 */
@Deprecated
public class ImmutableBatchStepExceptionSummary implements BatchStepExceptionSummary {

  private final Map<Class<? extends Exception>, Long> exceptionsCount;

  /**
   * Creates an immutable copy of {@code summary}
   *
   * @param summary a non {@code null} instance
   */
  public ImmutableBatchStepExceptionSummary(BatchStepExceptionSummary summary) {
    // Copying into a new HashMap first keeps later changes to the source summary's map from
    // showing through. The source map must be non-null.
    this.exceptionsCount = Collections.unmodifiableMap(new HashMap<>(summary.getExceptionsCount()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<Class<? extends Exception>, Long> getExceptionsCount() {
    return exceptionsCount;
  }

}
