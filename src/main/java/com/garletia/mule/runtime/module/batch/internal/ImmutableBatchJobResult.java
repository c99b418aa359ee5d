/*
 * Snapshots a BatchJobResult. The constructor reads every counter, phase-failure flag and phase
 * exception from the source into final fields, and the getters return them unchanged. Per-step
 * results are copied only when the source also implements BatchStepResultsProvider. Each copied
 * step result is wrapped in an ImmutableBatchStepResult, and the finished map is made
 * unmodifiable. getResultForStep and getBatchStepResults both read that one map. On
 * deserialization, readResolve replaces the object with the privileged ImmutableBatchJobResult
 * built from it.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.privileged.BatchStepResultsProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable version of {@link BatchJobResult}
 *
 * @deprecated deserialized instances are replaced by
 *             {@link com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult}
 */
@Deprecated
public final class ImmutableBatchJobResult implements BatchJobResult, BatchStepResultsProvider {

  private static final long serialVersionUID = 4323747859995526737L;

  private final Map<String, BatchStepResult> stepResults;
  private final long elapsedTimeInMillis;
  private final long successfulRecords;
  private final long failedRecords;
  private final long totalRecords;
  private final long loadedRecords;
  private final long processedRecords;
  private final String batchJobInstanceId;
  private final boolean failedOnInputPhase;
  private final Exception inputPhaseException;
  private final boolean failedOnLoadingPhase;
  private final Exception loadingPhaseException;
  private final boolean failedOnCompletePhase;
  private final Exception onCompletePhaseException;

  /**
   * Creates an immutable copy of {@code jobResult}
   *
   * @param jobResult a non {@code null} instane
   */
  public ImmutableBatchJobResult(BatchJobResult jobResult) {
    this.elapsedTimeInMillis = jobResult.getElapsedTimeInMillis();
    this.successfulRecords = jobResult.getSuccessfulRecords();
    this.failedRecords = jobResult.getFailedRecords();
    this.totalRecords = jobResult.getTotalRecords();
    this.loadedRecords = jobResult.getLoadedRecords();
    this.processedRecords = jobResult.getProcessedRecords();
    this.batchJobInstanceId = jobResult.getBatchJobInstanceId();
    this.failedOnInputPhase = jobResult.isFailedOnInputPhase();
    // The phase exceptions are kept as the same objects the source returns; only the step results
    // below are rebuilt as copies.
    this.inputPhaseException = jobResult.getInputPhaseException();
    this.failedOnLoadingPhase = jobResult.isFailedOnLoadingPhase();
    this.loadingPhaseException = jobResult.getLoadingPhaseException();
    this.failedOnCompletePhase = jobResult.isFailedOnCompletePhase();
    this.onCompletePhaseException = jobResult.getOnCompletePhaseException();

    // A fresh HashMap is filled so that the source's own map is not shared. If the source is not a
    // BatchStepResultsProvider, the map stays empty, and every step lookup then returns null.
    final Map<String, BatchStepResult> stepResults = new HashMap<>();
    if (jobResult instanceof BatchStepResultsProvider) {
      final Map<String, BatchStepResult> providersStepResults = ((BatchStepResultsProvider) jobResult).getBatchStepResults();
      for (Map.Entry<String, BatchStepResult> entry : providersStepResults.entrySet()) {
        // Keys are kept as given while each value is wrapped. For example, a step named "load" in
        // the source is found under "load" here, with its counts fixed at this moment.
        stepResults.put(entry.getKey(), new ImmutableBatchStepResult(entry.getValue()));
      }
    }

    // The unmodifiable view makes put or remove through getBatchStepResults throw
    // UnsupportedOperationException. The backing HashMap exists only inside this constructor, so
    // nothing else holds a reference that could change it.
    this.stepResults = Collections.unmodifiableMap(stepResults);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public BatchStepResult getResultForStep(String name) {
    // Returns null for a name with no recorded step. That includes every name when the source
    // carried no step results.
    return stepResults.get(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getElapsedTimeInMillis() {
    return elapsedTimeInMillis;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSuccessfulRecords() {
    return successfulRecords;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getFailedRecords() {
    return failedRecords;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getTotalRecords() {
    return totalRecords;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLoadedRecords() {
    return loadedRecords;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getProcessedRecords() {
    return processedRecords;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getBatchJobInstanceId() {
    return batchJobInstanceId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFailedOnInputPhase() {
    return failedOnInputPhase;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Exception getInputPhaseException() {
    return inputPhaseException;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFailedOnLoadingPhase() {
    return failedOnLoadingPhase;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Exception getLoadingPhaseException() {
    return loadingPhaseException;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFailedOnCompletePhase() {
    return failedOnCompletePhase;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Exception getOnCompletePhaseException() {
    return onCompletePhaseException;
  }

  /**
   * Replaces this instance with its privileged counterpart upon deserialization
   */
  public Object readResolve() {
    // Java serialization calls this after reading the object and returns the privileged object in
    // place of this one.
    return new com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult(this);
  }

  @Override
  public Map<String, BatchStepResult> getBatchStepResults() {
    // Hands out the same unmodifiable map that getResultForStep reads, so callers cannot alter the
    // stored step results.
    return stepResults;
  }
}
