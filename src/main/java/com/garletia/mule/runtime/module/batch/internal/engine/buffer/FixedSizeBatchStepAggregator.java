/*
 * Gathers records per job instance in an in-memory buffer and runs the processor on each full
 * block of size records, plus any remainder on flush. Each block becomes one event holding the
 * payload list and the records themselves. After the run, per-item failures from a bulk result are
 * matched and reported. A whole-run failure marks every record. The block is then routed and
 * committed in a new transaction.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static com.garletia.mule.runtime.module.batch.BatchProperties.AGGREGATOR_RECORDS;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * Aggregator that runs its processor on every {@link #getSize() size} records of a job instance, and once more on the rest
 * when the step finishes. The processor gets an event whose payload is the list of those records' payloads and whose
 * {@code AGGREGATOR_RECORDS} variable holds the records. A {@link BulkOperationResult} payload in its result marks the
 * matching records failed in the step.
 */
public class FixedSizeBatchStepAggregator extends AbstractBatchStepAggregator {

  private final int size;
  private final PartialErrorMatcher partialErrorMatcher;
  private final InMemoryRecordBuffer buffer;

  public FixedSizeBatchStepAggregator(DefaultBatchStep step, Processor processor, int size, boolean exceptionsDisabled) {
    super(step, processor, exceptionsDisabled);
    this.size = size;
    this.partialErrorMatcher = new PartialErrorMatcher(step, exceptionsDisabled);
    // The buffer calls doFlush when an instance reaches size records, and again from flush for the
    // remainder.
    this.buffer = new InMemoryRecordBuffer("batch-aggregator-" + step.getName(), size) {

      @Override
      protected void doFlush(BatchJobInstanceAdapter jobInstance, MultiMap<BatchTransactionContext, Record> records) {
        List<Record> block = new ArrayList<>();
        // The buffered records are grouped by the transaction context they came with, and the
        // groups are concatenated into one block for a single processor run.
        records.toListValuesMap().values().forEach(block::addAll);
        aggregate(jobInstance, block);
      }
    };
  }

  @Override
  public int add(Record record, BatchTransactionContext ctx) {
    // The same ctx is handed back for the job instance, so records are buffered under the context
    // they arrived with.
    return BufferUtils.addToBufferInSplitTransaction(ctx.getJobInstance(), buffer, ctx, jobInstance -> ctx, record);
  }

  private void aggregate(BatchJobInstanceAdapter jobInstance, List<Record> records) {
    // Payload index i corresponds to records.get(i), which the bulk loop below relies on.
    CoreEvent event = jobInstance.getBatchEvent().asEventBuilder(batchEngine.getJob(jobInstance.getOwnerJobName()), null)
        .message(Message.of(records.stream().map(record -> record.getPayload().getValue()).toList()))
        .addVariable(AGGREGATOR_RECORDS, TypedValue.of(records))
        .build();
    Exception failure = run(jobInstance, event, result -> {
      // The matcher runs first so the loop below can read each failed record's step error through
      // getErrorForStep.
      partialErrorMatcher.match(records, result);
      if (result.getMessage().getPayload().getValue() instanceof BulkOperationResult<?> bulk) {
        // Bulk items are matched by position. For 3 records with only item 1 unsuccessful, one
        // report is made, with records.get(1)'s error and item 1's exception.
        for (int i = 0; i < records.size(); i++) {
          if (!bulk.getItems().get(i).isSuccessful()) {
            report(records.get(i).getErrorForStep(step.getName()), bulk.getItems().get(i).getException());
          }
        }
      }
    });
    // A failure of the whole run marks every record of the block, including any already marked by
    // the matcher.
    if (failure != null) {
      fail(records, failure);
    }
    // Routing uses a new transaction of the job instance, not the contexts the records were added
    // with.
    routeAndCommit(beginTransaction(jobInstance), records);
  }

  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    // Runs the processor on whatever is left, fewer than size records, when the step finishes.
    buffer.flush(jobInstance);
  }

  @Override
  public void releaseResources(BatchJobInstanceAdapter jobInstance) {
    // Drops buffered records without running the processor on them.
    buffer.forget(jobInstance);
  }

  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    return buffer.size(jobInstance);
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public Integer getSize() {
    return size;
  }
}
