package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.List;

import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Matches the result of a bulk processor ({@link BulkOperationResult}) with a block of records.
 * <p>
 * If {@code event}'s payload is not an instance of {@link BulkOperationResult}, then this operator is a non-op
 */
public class PartialErrorMatcher {

  private final BatchStep step;
  private final boolean exceptionsDisabled;

  public PartialErrorMatcher(BatchStep step, boolean exceptionsDisabled) {
    this.step = step;
    this.exceptionsDisabled = exceptionsDisabled;
  }

  /**
   * If {@code event}'s payload is an instance of {@link BulkOperationResult}, then this method iterates over the {@code records}
   * and calls {@link Record#markAsFailedInStep(BatchStep, BatchError)} for those records that have an error
   *
   * @param records the processed records
   * @param event   the result of executing a block of {@code records}
   */
  public void match(List<Record> records, CoreEvent event) {
    // Any payload other than a BulkOperationResult leaves the records untouched.
    BulkOperationResult<?> result = getOperationResult(event);
    if (result == null) {
      return;
    }

    doMatch(records, result);
  }

  private <T> void doMatch(List<Record> records, BulkOperationResult<T> result) {
    List<BulkItem<T>> recordResults = result.getItems();
    int recordsSize = records.size();
    int resultSize = recordResults.size();
    // Items are paired with records by position, so a count mismatch cannot be matched and fails
    // the whole block.
    if (recordsSize != resultSize) {
      throw new IllegalStateException(String.format(
                                                    "Could not do partial error matching. "
                                                        + "Got %d records from batch but %d from bulkOperationResults. Sizes should match. This is probably a bug in the Cloud Connector",
                                                    recordsSize, resultSize));
    }

    // For example, three records with items [ok, failed, ok] mark only the second record as
    // failed.
    for (int i = 0; i < recordsSize; i++) {
      BulkItem<T> recordResult = recordResults.get(i);
      if (!recordResult.isSuccessful()) {
        Record record = records.get(i);
        BatchError error = BatchUtils.extractError(recordResult.getException());
        record.markAsFailedInStep(step, error);

        // The BatchError is always recorded. The raw exception is recorded as well unless
        // exceptions are disabled.
        if (!exceptionsDisabled) {
          record.markAsFailedInStep(step, recordResult.getException());
        }
      }
    }
  }

  private BulkOperationResult<?> getOperationResult(CoreEvent event) {
    Object payload = event.getMessage().getPayload().getValue();
    if (payload instanceof BulkOperationResult) {
      return (BulkOperationResult<?>) payload;
    }

    return null;
  }
}
