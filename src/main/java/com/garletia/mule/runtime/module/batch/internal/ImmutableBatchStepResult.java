/*
 * Freezes a BatchStepResult. The constructor copies the received, successful and failed counts and
 * wraps the exception summary in an ImmutableBatchStepExceptionSummary; the getters return those
 * stored values.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

/**
 * Immutable version of {@link BatchStepResult}
 *
 * @deprecated see javadocs of related {@link ImmutableBatchJobInstance} class for more info.
 */
@Deprecated
public final class ImmutableBatchStepResult implements BatchStepResult {

  private static final long serialVersionUID = 2758228920790920130L;

  private final long receivedRecords;
  private final long successfulRecords;
  private final long failedRecords;
  private final BatchStepExceptionSummary exceptionSummary;

  /**
   * Package-private, so only code in this package, such as ImmutableBatchJobResult, builds these
   * copies.
   */
  ImmutableBatchStepResult(BatchStepResult result) {
    this.receivedRecords = result.getReceivedRecords();
    this.successfulRecords = result.getSuccessfulRecords();
    this.failedRecords = result.getFailedRecords();
    // The summary's exception-count map is copied at this point, so later changes to the source
    // summary do not show here.
    this.exceptionSummary = new ImmutableBatchStepExceptionSummary(result.getExceptionSummary());
  }

  @Override
  public long getReceivedRecords() {
    return receivedRecords;
  }

  @Override
  public long getSuccessfulRecords() {
    return successfulRecords;
  }

  @Override
  public long getFailedRecords() {
    return failedRecords;
  }

  @Override
  public BatchStepExceptionSummary getExceptionSummary() {
    return exceptionSummary;
  }

}
