/*
 * Holds a fixed snapshot of a batch job's outcome: record counts, phase failure flags, one error
 * per phase and the results of each step. The copying constructor reads every value from another
 * job result, turns a phase that only carries an exception into a BatchError through extractError,
 * and wraps each step result in an ImmutableBatchStepResult before passing everything to the field
 * constructor. Phase exceptions are never kept, so their getters return null. Step results are
 * stored in a private HashMap that nothing writes after construction, and they are reached by name
 * or through a read-only view.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import static com.garletia.mule.runtime.module.batch.util.BatchUtils.extractError;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable version of {@link BatchJobResult}
 */
public final class ImmutableBatchJobResult implements BatchJobResult, BatchStepResultsProvider {

  private static final long serialVersionUID = -1502374465170915532L;

  /**
   * Kryo's field serializer writes these by name, which is the order ImmutableBatchJobResultSerializer reads. Adding or
   * renaming a field changes that order.
   */
  private final String batchJobInstanceId;
  private final long elapsedTimeInMillis;
  private final boolean failedOnCompletePhase;
  private final boolean failedOnInputPhase;
  private final boolean failedOnLoadingPhase;
  private final long failedRecords;
  private final BatchError inputPhaseError;
  private final long loadedRecords;
  private final BatchError loadingPhaseError;
  private final BatchError onCompletePhaseError;
  private final long processedRecords;
  /**
   * A plain map, so Kryo can read it back; the getter hands out a read-only view.
   */
  private final Map<String, BatchStepResult> stepResults;
  private final long successfulRecords;
  private final long totalRecords;

  /**
   * The six long parameters come in a different order from the fields (elapsed, successful,
   * failed, total, loaded, processed), so a caller that swaps two of them still compiles and
   * silently mixes the counts. stepResults must not be null, because the HashMap copy constructor
   * throws on null.
   */
  public ImmutableBatchJobResult(String batchJobInstanceId, long elapsedTimeInMillis, long successfulRecords,
                                 long failedRecords, long totalRecords, long loadedRecords, long processedRecords,
                                 boolean failedOnInputPhase, boolean failedOnLoadingPhase, boolean failedOnCompletePhase,
                                 BatchError inputPhaseError, BatchError loadingPhaseError, BatchError onCompletePhaseError,
                                 Map<String, BatchStepResult> stepResults) {
    this.batchJobInstanceId = batchJobInstanceId;
    this.elapsedTimeInMillis = elapsedTimeInMillis;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    this.totalRecords = totalRecords;
    this.loadedRecords = loadedRecords;
    this.processedRecords = processedRecords;
    this.failedOnInputPhase = failedOnInputPhase;
    this.failedOnLoadingPhase = failedOnLoadingPhase;
    this.failedOnCompletePhase = failedOnCompletePhase;
    this.inputPhaseError = inputPhaseError;
    this.loadingPhaseError = loadingPhaseError;
    this.onCompletePhaseError = onCompletePhaseError;
    // The map is copied so that later puts or removes on the caller's map do not reach this
    // object. The copy is shallow: the step result objects themselves are shared.
    this.stepResults = new HashMap<>(stepResults);
  }

  /**
   * Creates an immutable copy of {@code jobResult}. Step results are copied only when it is a
   * {@link BatchStepResultsProvider}; a phase that only holds an exception gets the error extracted from it.
   *
   * @param jobResult a non {@code null} instance
   */
  public ImmutableBatchJobResult(BatchJobResult jobResult) {
    // Every value is read from jobResult once, here, so later changes to jobResult are not seen. A
    // null jobResult throws on the first getter.
    this(jobResult.getBatchJobInstanceId(), jobResult.getElapsedTimeInMillis(), jobResult.getSuccessfulRecords(),
         jobResult.getFailedRecords(), jobResult.getTotalRecords(), jobResult.getLoadedRecords(),
         jobResult.getProcessedRecords(), jobResult.isFailedOnInputPhase(), jobResult.isFailedOnLoadingPhase(),
         jobResult.isFailedOnCompletePhase(),
         errorOf(jobResult.getInputPhaseError(), jobResult.getInputPhaseException()),
         errorOf(jobResult.getLoadingPhaseError(), jobResult.getLoadingPhaseException()),
         errorOf(jobResult.getOnCompletePhaseError(), jobResult.getOnCompletePhaseException()),
         copyStepResults(jobResult));
  }

  /**
   * The error takes precedence when both are present. For example, error null with an IOException
   * gives extractError(IOException), error E with any exception gives E, and both null gives null,
   * which leaves that phase without an error.
   */
  private static BatchError errorOf(BatchError error, Exception exception) {
    return error == null && exception != null ? extractError(exception) : error;
  }

  /**
   * A job result that is not a BatchStepResultsProvider yields an empty map, so getResultForStep
   * then returns null for every name. Each step is wrapped in a new ImmutableBatchStepResult, so
   * the step results are copied as well.
   */
  private static Map<String, BatchStepResult> copyStepResults(BatchJobResult jobResult) {
    Map<String, BatchStepResult> stepResults = new HashMap<>();
    if (jobResult instanceof BatchStepResultsProvider) {
      ((BatchStepResultsProvider) jobResult).getBatchStepResults()
          .forEach((name, result) -> stepResults.put(name, new ImmutableBatchStepResult(result)));
    }
    return stepResults;
  }

  @Override
  public BatchStepResult getResultForStep(String name) {
    // Returns null for a step name that was never recorded.
    return stepResults.get(name);
  }

  @Override
  public long getElapsedTimeInMillis() {
    return elapsedTimeInMillis;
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
  public long getTotalRecords() {
    return totalRecords;
  }

  @Override
  public long getLoadedRecords() {
    return loadedRecords;
  }

  @Override
  public long getProcessedRecords() {
    return processedRecords;
  }

  @Override
  public String getBatchJobInstanceId() {
    return batchJobInstanceId;
  }

  @Override
  public boolean isFailedOnInputPhase() {
    return failedOnInputPhase;
  }

  /**
   * The exception getters here and below always return null: phase failures are kept as {@link BatchError} values.
   */
  @Override
  public Exception getInputPhaseException() {
    return null;
  }

  @Override
  public BatchError getInputPhaseError() {
    return inputPhaseError;
  }

  @Override
  public boolean isFailedOnLoadingPhase() {
    return failedOnLoadingPhase;
  }

  @Override
  public Exception getLoadingPhaseException() {
    return null;
  }

  @Override
  public BatchError getLoadingPhaseError() {
    return loadingPhaseError;
  }

  @Override
  public boolean isFailedOnCompletePhase() {
    return failedOnCompletePhase;
  }

  @Override
  public Exception getOnCompletePhaseException() {
    return null;
  }

  @Override
  public BatchError getOnCompletePhaseError() {
    return onCompletePhaseError;
  }

  @Override
  public Map<String, BatchStepResult> getBatchStepResults() {
    // The view is backed by the field, but because nothing modifies the field after construction,
    // every view shows the same entries; a put on the view throws UnsupportedOperationException.
    return Collections.unmodifiableMap(stepResults);
  }
}
