package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

public class DefaultBatchStepResult implements BatchStepResult {

  private static final long serialVersionUID = 1199467117865243013L;

  private long successfulRecords = 0;
  private long failedRecords = 0;
  private long receivedRecords = 0;
  private BatchStepErrorSummaryAdapter errorSummary = new DefaultBatchStepErrorSummary();

  /**
   * Creates an empty result
   */
  public DefaultBatchStepResult() {}

  /**
   * Creates a result given some values
   *
   * @param receivedRecords   how many records were received by this step
   * @param successfulRecords how many records were processed successfully
   * @param failedRecords     how many records failed
   * @param errorSummary      what errors
   */
  public DefaultBatchStepResult(long receivedRecords, long successfulRecords, long failedRecords, BatchStepErrorSummary errorSummary) {
    this.receivedRecords = receivedRecords;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    // The summary must be a BatchStepErrorSummaryAdapter, or this cast throws ClassCastException.
    // A null summary passes the cast but makes incrementFailedRecords throw NullPointerException.
    this.errorSummary = (BatchStepErrorSummaryAdapter) errorSummary;
  }

  /**
   * Increments the succesful records counter
   * @param howMany the delta of the increment
   *
   * @return the updated value of the counter
   */
  public long incrementSuccessfulRecords(long howMany) {
    // Returns the count after adding, e.g. 5 successful plus a howMany of 3 returns 8.
    return successfulRecords += howMany;
  }

  /**
   * Registers the error and increments the failed records counter
   *
   * @param error   the error that occurred to register
   * @param howMany the delta of the increment
   *
   * @return the updated value of the counter
   */
  public long incrementFailedRecords(BatchError error, long howMany) {
    // One error is accounted per call, whatever howMany is. It is accounted before the counter
    // moves, so if account throws, the failed count stays unchanged.
    errorSummary.account(error);
    return failedRecords += howMany;
  }

  /**
   * Increments the recevied records counter
   *
   * @param howMany the delta of the increment
   *
   * @return the updated value for the counter
   */
  public long incrementReceivedRecords(long howMany) {
    return receivedRecords += howMany;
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
    // A new summary is built on every call. Failures recorded through incrementFailedRecords show
    // up only in getErrorSummary.
    return new DefaultBatchStepExceptionSummary();
  }

  @Override
  public BatchStepErrorSummary getErrorSummary() {
    return errorSummary;
  }
}
