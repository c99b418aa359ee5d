/*
 * Takes a snapshot of a BatchJobInstance. The constructor reads each value once from the source
 * into a final field, and the getters return those fields unchanged. The job result is rebuilt as
 * an ImmutableBatchJobResult, which in turn copies the per-step results. Identity rests on the id
 * alone, which both equals and hashCode use. After Java deserialization, readResolve swaps the
 * object for the privileged ImmutableBatchJobInstance built from it.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;

import java.io.Serializable;
import java.util.Date;

/**
 * Immutable version of {@link BatchJobInstance}
 *
 * @deprecated deserialized instances are replaced by
 *             {@link com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance}
 */
@Deprecated
public final class ImmutableBatchJobInstance implements BatchJobInstance, Serializable {

  private static final long serialVersionUID = 3944340309787616568L;

  private final BatchJobResult result;
  private final BatchJobInstanceStatus status;
  private final long recordCount;
  private final String ownerJobName;
  private final String id;
  private final Date creationTime;

  /**
   * Creates a copy of the given {@code jobInstance}
   *
   * @param jobInstance a non {@code null} instance
   */
  public ImmutableBatchJobInstance(BatchJobInstance jobInstance) {
    this.id = jobInstance.getId();
    // The result is the one value not kept as-is: it is copied into an ImmutableBatchJobResult, so
    // its counters are fixed at the moment this object is built.
    this.result = new ImmutableBatchJobResult(jobInstance.getResult());
    this.status = jobInstance.getStatus();
    this.recordCount = jobInstance.getRecordCount();
    this.ownerJobName = jobInstance.getOwnerJobName();
    this.creationTime = jobInstance.getCreationTime();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BatchJobResult getResult() {
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BatchJobInstanceStatus getStatus() {
    return status;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getRecordCount() {
    return recordCount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOwnerJobName() {
    return ownerJobName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Date getCreationTime() {
    return creationTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BatchJobInstance) {
      // Matches any BatchJobInstance implementation with an equal id, not only this class, so a
      // copy equals its source; hashCode uses the same id to stay consistent with this.
      return id.equals(((BatchJobInstance) obj).getId());
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Replaces this instance with its privileged counterpart upon deserialization
   */
  public Object readResolve() {
    // Java serialization calls this after reading the object and uses the returned value in its
    // place, so a stream holding this class yields the privileged type.
    return new com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance(this);
  }

}
