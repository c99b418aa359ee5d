/*
 * Keeps a private copy of the per-error-type failure counts of a batch step and hands out only
 * read-only views of it, so later changes to the source summary do not show.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.message.ErrorType;

/**
 * Immutable version of {@link BatchStepErrorSummary}
 */
public final class ImmutableBatchStepErrorSummary implements BatchStepErrorSummary {

  private static final long serialVersionUID = 6012838447503165824L;

  /**
   * A plain copy, so Kryo can read it back; the getter hands out a read-only view.
   */
  private final Map<ErrorType, Long> errorsCount;

  /**
   * Creates an immutable copy of {@code summary}
   *
   * @param summary a non {@code null} instance
   */
  public ImmutableBatchStepErrorSummary(BatchStepErrorSummary summary) {
    // The copy is shallow and taken once; a null summary, or a null map returned by it, throws
    // here.
    this.errorsCount = new HashMap<>(summary.getErrorsCount());
  }

  @Override
  public Map<ErrorType, Long> getErrorsCount() {
    // A put or remove on the returned view throws UnsupportedOperationException.
    return Collections.unmodifiableMap(errorsCount);
  }
}
