/*
 * Mutable state for one batch job run: its id, owning job name, queue name, status, record count,
 * creation time, wrapped triggering event, and a job result created under the same id. Setting the
 * record count also sets the result's total records, so the two stay in step. Equality and hashing
 * use only the id, and equals accepts any BatchJobInstance implementation that has the same id.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Date;

import org.mule.runtime.core.api.event.CoreEvent;

public class DefaultBatchJobInstance implements BatchJobInstanceAdapter {

  private static final long serialVersionUID = -7245137527828893685L;

  private final String id;
  private final String ownerJobName;
  /**
   * Null until setQueueName is called; status likewise starts null until setStatus.
   */
  private String queueName;
  private final DefaultBatchJobResult result;
  private BatchJobInstanceStatus status;
  private final BatchEventWithSpan event;

  /**
   * Starts at zero; every later value is also pushed into result as its total records.
   */
  private long recordCount = 0;

  private final Date creationTime;

  public DefaultBatchJobInstance(String id, String ownerJobName, CoreEvent muleEvent) {
    this.id = id;
    this.ownerJobName = ownerJobName;

    // Captured once at construction and never reassigned.
    creationTime = new Date();

    result = new DefaultBatchJobResult(id);
    // The incoming Mule event is kept through BatchEventWithSpan.of rather than stored as given.
    event = BatchEventWithSpan.of(muleEvent);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public BatchJobResult getResult() {
    return result;
  }

  @Override
  public BatchJobInstanceStatus getStatus() {
    return status;
  }

  @Override
  public void setStatus(BatchJobInstanceStatus status) {
    this.status = status;
  }

  @Override
  public long getRecordCount() {
    return recordCount;
  }

  @Override
  public void setRecordCount(long recordCount) {
    this.recordCount = recordCount;
    // Keeps the result's total in line with this count, e.g. setting 500 makes both getRecordCount
    // and the result's getTotalRecords return 500.
    result.setTotalRecords(recordCount);
  }

  @Override
  public Date getCreationTime() {
    return creationTime;
  }

  @Override
  public String getOwnerJobName() {
    return ownerJobName;
  }

  @Override
  public BatchEventWithSpan getBatchEvent() {
    return event;
  }

  @Override
  public String getQueueName() {
    return queueName;
  }

  @Override
  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares against the interface, not this class, so another BatchJobInstance implementation
    // with the same id is equal to this one.
    if (obj instanceof BatchJobInstance) {
      return getId().equals(((BatchJobInstance) obj).getId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }
}
