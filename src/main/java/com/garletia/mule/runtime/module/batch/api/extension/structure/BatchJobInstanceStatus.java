/*
 * Each constant carries a failure flag that isFailure returns. Only the three FAILED_ constants
 * set it, so STOPPED and CANCELLED count as not failed even though neither succeeded.
 */
package com.garletia.mule.runtime.module.batch.api.extension.structure;

/**
 * The states a {@link BatchJobInstance} moves through: loading its records, executing them, and one final state. A stopped
 * instance may be resumed.
 */
public enum BatchJobInstanceStatus {

  /**
   * Declaration order fixes each constant's ordinal, so a constant inserted before others changes
   * their ordinals.
   */
  LOADING(false), EXECUTING(false), STOPPED(false), CANCELLED(false), SUCCESSFUL(false),

  /**
   * The input could not be turned into records.
   */
  FAILED_INPUT(true),

  /**
   * The records could not be loaded into the instance's queue.
   */
  FAILED_LOADING(true),

  /**
   * More records failed than the job tolerates.
   */
  FAILED_PROCESS_RECORDS(true);

  private final boolean failure;

  BatchJobInstanceStatus(boolean failure) {
    this.failure = failure;
  }

  /**
   * @return whether this status ends an instance as failed
   */
  public boolean isFailure() {
    return failure;
  }
}
