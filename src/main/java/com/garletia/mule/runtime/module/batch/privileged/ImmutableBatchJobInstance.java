/*
 * Snapshots a job instance when constructed: every value is read once and kept, so later changes
 * to the source don't show. Equality and hash depend on the id alone.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;

import java.util.Date;

/**
 * Immutable copy of a {@link BatchJobInstance}, as handed to the users of the batch manager.
 */
public final class ImmutableBatchJobInstance implements BatchJobInstance {

  /**
   * Fixed so that serialized copies stay readable while the class shape stays compatible.
   */
  private static final long serialVersionUID = -2283924473722981407L;

  private final String id;
  private final String ownerJobName;
  private final BatchJobInstanceStatus status;
  private final BatchJobResult result;
  private final long recordCount;
  private final Date creationTime;

  /**
   * Creates a copy of the given {@code jobInstance}. Its result is copied too, so later changes to the instance don't show
   * here.
   *
   * @param jobInstance a non {@code null} instance
   */
  public ImmutableBatchJobInstance(BatchJobInstance jobInstance) {
    this.id = jobInstance.getId();
    this.ownerJobName = jobInstance.getOwnerJobName();
    // The status is read once, so a snapshot taken while executing still reports executing after
    // the instance ends.
    this.status = jobInstance.getStatus();
    this.result = new ImmutableBatchJobResult(jobInstance.getResult());
    this.recordCount = jobInstance.getRecordCount();
    this.creationTime = jobInstance.getCreationTime();
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getOwnerJobName() {
    return ownerJobName;
  }

  @Override
  public BatchJobInstanceStatus getStatus() {
    return status;
  }

  @Override
  public BatchJobResult getResult() {
    return result;
  }

  @Override
  public long getRecordCount() {
    return recordCount;
  }

  @Override
  public Date getCreationTime() {
    return creationTime;
  }

  /**
   * Like every {@link BatchJobInstance} of this module, equal to any instance with the same id.
   */
  @Override
  public boolean equals(Object obj) {
    // Compares by id only, so a snapshot equals the live instance it was made from even after that
    // instance's status changes. The comparison is symmetric only when the other class follows the
    // same rule.
    return obj instanceof BatchJobInstance && id.equals(((BatchJobInstance) obj).getId());
  }

  @Override
  public int hashCode() {
    // Hashes only the id, to match equals.
    return id.hashCode();
  }
}
