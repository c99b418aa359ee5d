/*
 * Describes, read-only, what a batch job instance produced: record counters, per-step results
 * looked up by step name, and which of the input, loading and on complete phases failed. Each
 * phase failure can be read as a deprecated Exception or as a BatchError. The BatchError getters
 * default to null, so an implementation that offers only the exceptions still satisfies the
 * interface. The engine hands the result as the payload to the job's on complete processor.
 */
package com.garletia.mule.runtime.module.batch.api.extension.structure;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import java.io.Serializable;

import org.mule.api.annotation.NoImplement;

/**
 * Holds the result of a batch job instance's execution: its record counts, the result of each step and the failure of each
 * phase, if any.
 */
@NoImplement
public interface BatchJobResult extends Serializable {

  /**
   * @return the id of the instance this result belongs to
   */
  String getBatchJobInstanceId();

  /**
   * @return the time the instance spent executing
   */
  long getElapsedTimeInMillis();

  /**
   * @return the number of records of the instance
   */
  long getTotalRecords();

  /**
   * @return the number of records loaded into the instance's queue
   */
  long getLoadedRecords();

  /**
   * @return the number of records that passed the last step
   */
  long getProcessedRecords();

  /**
   * @return the number of records that passed the last step without failing in any step
   */
  long getSuccessfulRecords();

  /**
   * @return the number of records that failed in at least one step
   */
  long getFailedRecords();

  /**
   * @param stepName the name of a step of the job
   * @return the result of that step
   */
  BatchStepResult getResultForStep(String stepName);

  /**
   * Whether the input phase failed, the phase in which the job's payload is turned into items to
   * load.
   */
  boolean isFailedOnInputPhase();

  /**
   * Whether the loading phase failed, the phase in which records are put into the instance's
   * stepping queue.
   */
  boolean isFailedOnLoadingPhase();

  /**
   * Whether the job's on complete processor failed when the instance finished.
   */
  boolean isFailedOnCompletePhase();

  /**
   * @deprecated since 4.11 in favor of {@link #getInputPhaseError()}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  Exception getInputPhaseException();

  /**
   * @deprecated since 4.11 in favor of {@link #getLoadingPhaseError()}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  Exception getLoadingPhaseException();

  /**
   * @deprecated since 4.11 in favor of {@link #getOnCompletePhaseError()}
   */
  @Deprecated(since = "4.11", forRemoval = true)
  Exception getOnCompletePhaseException();

  /**
   * Defaults to null so results that only provide the deprecated exceptions keep compiling.
   *
   * @return the error that failed the input phase, or {@code null}
   */
  default BatchError getInputPhaseError() {
    return null;
  }

  /**
   * @return the error that failed the loading phase, or {@code null}
   */
  default BatchError getLoadingPhaseError() {
    return null;
  }

  /**
   * @return the error that failed the on complete phase, or {@code null}
   */
  default BatchError getOnCompletePhaseError() {
    return null;
  }
}
