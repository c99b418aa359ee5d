/*
 * Accumulates counters and timings for one batch job instance. updateFor walks a batch of records
 * and updates two levels of counts: per-step results kept in a map keyed by step name, and
 * job-level failed, processed and successful totals. startClock and stopClock add up running time
 * across runs, and the phase error setters mark input, loading and on-complete failures. Nothing
 * here is synchronized.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultBatchJobResult implements BatchJobResultAdapter {

  private static final long serialVersionUID = 8915213037073563516L;

  private final String batchJodInstanceId;
  private long totalRecords = 0;
  private long successfulRecords = 0;
  private long failedRecords = 0;
  private long loadedRecords = 0;
  private long processedRecords = 0;
  private long processStartTime = 0;
  private long totalRunningTime = 0;
  /**
   * Keyed by step name and filled lazily by getResultForStep.
   */
  private final Map<String, DefaultBatchStepResult> batchStepResults;

  private BatchError inputPhaseError;
  private BatchError loadingPhaseError;
  private BatchError onCompletePhaseError;

  public DefaultBatchJobResult(String batchJodInstanceId) {
    this.batchJodInstanceId = batchJodInstanceId;
    batchStepResults = new HashMap<>();
  }

  public DefaultBatchJobResult(String batchJodInstanceId,
                               long totalRecords,
                               long successfulRecords,
                               long failedRecords,
                               long loadedRecords,
                               long processedRecords,
                               long processStartTime,
                               long totalRunningTime,
                               Map<String, DefaultBatchStepResult> batchStepResults,
                               BatchError inputPhaseError,
                               BatchError loadingPhaseError,
                               BatchError onCompletePhaseError) {
    this.batchJodInstanceId = batchJodInstanceId;
    this.totalRecords = totalRecords;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    this.loadedRecords = loadedRecords;
    this.processedRecords = processedRecords;
    this.processStartTime = processStartTime;
    this.totalRunningTime = totalRunningTime;
    // A null map is replaced by an empty one so that getResultForStep can always insert into it.
    this.batchStepResults = batchStepResults != null ? batchStepResults : new HashMap<>();
    this.inputPhaseError = inputPhaseError;
    this.loadingPhaseError = loadingPhaseError;
    this.onCompletePhaseError = onCompletePhaseError;
  }

  @Override
  public void updateFor(BatchJobAdapter job, Collection<Record> records) {
    for (Record record : records) {
      // The step comes from the record's current step id, so a record is counted against the step
      // it currently sits at.
      BatchStepAdapter step = job.getStepById(record.getCurrentStepId());

      // The cast holds because getResultForStep only creates and stores DefaultBatchStepResult
      // values.
      DefaultBatchStepResult result = (DefaultBatchStepResult) getResultForStep(step.getName());
      result.incrementReceivedRecords(1);


      BatchError error = record.getErrorForStep(step.getName());
      if (error != null) {
        result.incrementFailedRecords(error, 1);
        // A record adds to the job-level failures only when this is its only failed step so far,
        // e.g. a record failing steps 1 and 3 counts at step 1 (count 1) but not at step 3 (count
        // 2).
        if (record.getFailedStepsCount() == 1) {
          failedRecords++;
        }
      } else {
        result.incrementSuccessfulRecords(1);
      }

      // Processed and successful totals move only at the last step, so a record counts as
      // successful only when it carries no error from any step.
      if (step.isLast()) {
        processedRecords++;
        if (!record.hasErrors()) {
          successfulRecords++;
        }
      }
    }
  }

  @Override
  public BatchStepResult getResultForStep(String stepId) {
    // Unseen steps get a new empty result that is stored immediately, so this never returns null.
    DefaultBatchStepResult result = batchStepResults.get(stepId);
    if (result == null) {
      result = new DefaultBatchStepResult();
      batchStepResults.put(stepId, result);
    }

    return result;
  }

  @Override
  public long startClock() {
    // Marks the start of the current run; the matching stopClock adds the time since then.
    return processStartTime = System.currentTimeMillis();
  }

  @Override
  public long stopClock() {
    // Adds this run's elapsed time to the total, so runs of 200 ms and 300 ms give 500.
    return totalRunningTime += System.currentTimeMillis() - processStartTime;
  }

  @Override
  public long getElapsedTimeInMillis() {
    return totalRunningTime;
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
  public long getProcessedRecords() {
    return processedRecords;
  }

  @Override
  public long getTotalRecords() {
    return totalRecords;
  }

  @Override
  public String getBatchJobInstanceId() {
    return batchJodInstanceId;
  }

  @Override
  public long getLoadedRecords() {
    return loadedRecords;
  }

  @Override
  public long incrementLoadedRecords(long howMany) {
    // Returns the new total after adding howMany.
    return loadedRecords += howMany;
  }

  @Override
  public void setTotalRecords(long totalRecords) {
    this.totalRecords = totalRecords;
  }

  @Override
  public boolean isFailedOnInputPhase() {
    return inputPhaseError != null;
  }

  /**
   * The exception getters always return null; phase failures are kept only as BatchError values.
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
  public Exception getLoadingPhaseException() {
    return null;
  }

  @Override
  public BatchError getLoadingPhaseError() {
    return loadingPhaseError;
  }

  @Override
  public boolean isFailedOnLoadingPhase() {
    return loadingPhaseError != null;
  }

  @Override
  public boolean isFailedOnCompletePhase() {
    return onCompletePhaseError != null;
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
  public void setInputPhaseError(BatchError inputPhaseError) {
    this.inputPhaseError = inputPhaseError;
  }

  @Override
  public void setLoadingPhaseError(BatchError loadingPhaseError) {
    this.loadingPhaseError = loadingPhaseError;
  }

  @Override
  public void setOnCompletePhaseError(BatchError onCompletePhaseError) {
    this.onCompletePhaseError = onCompletePhaseError;
  }

  @Override
  public Map<String, BatchStepResult> getBatchStepResults() {
    // A read-only view over the live map, so later step updates show through it.
    return Collections.unmodifiableMap(batchStepResults);
  }
}
