/*
 * Holds a fixed snapshot of one batch step's record counts and its error summary. The copying
 * constructor reads the three counts and wraps the source's error summary, or a new
 * DefaultBatchStepErrorSummary when the source has none, in an ImmutableBatchStepErrorSummary. The
 * exception summary is not stored at all; a fresh default one is built on each call.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepExceptionSummary;

/**
 * Immutable version of {@link BatchStepResult}
 */
public final class ImmutableBatchStepResult implements BatchStepResult {

  private static final long serialVersionUID = -3296427135876520947L;

  /**
   * Kryo's field serializer writes these by name: the summary, then the failed, received and successful counts, which is
   * the order BatchStepResultSerializer reads.
   */
  private final BatchStepErrorSummary errorSummary;
  private final long failedRecords;
  private final long receivedRecords;
  private final long successfulRecords;

  /**
   * The three counts come as received, successful, failed, which differs from the field order.
   * errorSummary is stored as given, without copying and without a null check.
   */
  public ImmutableBatchStepResult(long receivedRecords, long successfulRecords, long failedRecords,
                                  BatchStepErrorSummary errorSummary) {
    this.receivedRecords = receivedRecords;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    this.errorSummary = errorSummary;
  }

  /**
   * Creates an immutable copy of {@code result}. A result that only has the deprecated exception summary gets an empty error
   * summary.
   */
  public ImmutableBatchStepResult(BatchStepResult result) {
    // getErrorSummary is called twice, once for the test and once for the value. Because of the
    // fallback, a result built by this constructor never has a null error summary.
    this(result.getReceivedRecords(), result.getSuccessfulRecords(), result.getFailedRecords(),
         new ImmutableBatchStepErrorSummary(result.getErrorSummary() != null ? result.getErrorSummary()
             : new DefaultBatchStepErrorSummary()));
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
    // Failures are only counted by error type, as in DefaultBatchStepResult.
    return new DefaultBatchStepExceptionSummary();
  }

  @Override
  public BatchStepErrorSummary getErrorSummary() {
    return errorSummary;
  }
}
