/*
 * Streams every record of a job instance through one processor run. add writes each record
 * straight into the step's input queue. flush takes the records out of that queue one by one, in a
 * single transaction, as the processor iterates the payload. Each record read moves into the
 * output queue. After the run, all records, read or not, are gathered in order, marked failed if
 * the run failed, then routed and committed. Any exception while reading rolls the transaction
 * back.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static com.garletia.mule.runtime.module.batch.BatchProperties.AGGREGATOR_RECORD;
import static java.util.Collections.singletonList;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.StreamingAggregatorInputQueueDelegate;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.StreamingAggregatorOutputQueueDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * Aggregator that writes the records of a job instance into the step's {@link StreamingAggregatorInputQueueDelegate} and, when
 * the step finishes, runs its processor once on an event whose payload iterates the payloads of all of them in order. The
 * {@code AGGREGATOR_RECORD} variable holds a {@link Supplier} of the record being read. The records read go through the
 * step's {@link StreamingAggregatorOutputQueueDelegate}; then every record of the run is counted and routed on.
 */
public class StreamingBatchStepAggregator extends AbstractBatchStepAggregator implements Initialisable {

  /**
   * Stays null until initialise; add, flush, size and releaseResources all need it.
   */
  private StreamingAggregatorInputQueueBuffer buffer;

  public StreamingBatchStepAggregator(DefaultBatchStep step, Processor processor, boolean exceptionsDisabled) {
    super(step, processor, exceptionsDisabled);
  }

  @Override
  public void initialise() {
    // Built here rather than in the constructor, because batchEngine and muleContext are
    // field-injected and so are only set after construction.
    buffer = new StreamingAggregatorInputQueueBuffer(batchEngine, step, exceptionsDisabled, muleContext);
  }

  @Override
  public int add(Record record, BatchTransactionContext ctx) {
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    BufferUtils.addToBufferInSplitTransaction(jobInstance, buffer, ctx, instance -> ctx, record);
    // Flushing right after adding sends each record on to the input queue at once, so the
    // in-memory buffer never holds records between calls.
    buffer.flush(jobInstance);
    return (int) size(jobInstance);
  }

  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    // Pending records are pushed into the queue first, so input.size below counts them.
    buffer.flush(jobInstance);
    BatchQueueDelegate input = buffer.getDelegate(jobInstance);
    BatchTransactionContext ctx = beginTransaction(jobInstance);
    Exception failure;
    List<Record> records;
    try {
      // The run's size is fixed here. Records added to the queue after this point are not read,
      // counted or routed by this flush.
      RecordIterator iterator = new RecordIterator(ctx, input, new StreamingAggregatorOutputQueueDelegate(
          jobInstance, muleContext.getQueueManager(), 0, step, batchEngine.getSerializer(), muleContext), input.size(ctx));
      CoreEvent event = jobInstance.getBatchEvent().asEventBuilder(ctx.getJob(), null)
          .message(Message.of(iterator))
          .addVariable(AGGREGATOR_RECORD, TypedValue.of((Supplier<Record>) iterator::current))
          .build();
      // Streaming runs have no result to match, so onSuccess does nothing.
      failure = run(jobInstance, event, result -> {
      });
      // Collects every record of the run even when the processor stopped iterating early.
      records = iterator.finish();
    } catch (MuleException | RuntimeException e) {
      // Rolling back returns the records taken in ctx to their queues before the error is
      // rethrown.
      rollback(ctx, e);
      throw e instanceof RuntimeException ? (RuntimeException) e : new MuleRuntimeException(e);
    }
    if (failure != null) {
      fail(records, failure);
    }
    // The same transaction that read the records also routes and commits them.
    routeAndCommit(ctx, records);
  }

  /**
   * Discards the records of {@code jobInstance} in the step's input queue.
   */
  @Override
  public void releaseResources(BatchJobInstanceAdapter jobInstance) {
    buffer.forget(jobInstance);
    // Clears the input queue as well, so records that were never aggregated are discarded.
    buffer.getDelegate(jobInstance).clear();
  }

  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    // A context is only needed to ask the queue for its size; no transaction is begun on it.
    BatchTransactionContext ctx = batchEngine.getTransactionContextFactory().createTransactionContext(jobInstance);
    return buffer.size(jobInstance) + buffer.getDelegate(jobInstance).size(ctx);
  }

  @Override
  public boolean isStreaming() {
    return true;
  }

  @Override
  public Integer getSize() {
    return null;
  }

  /**
   * Takes the records of a run from the input queue one at a time; each goes into the output queue once the next one is
   * read, or when the run ends.
   */
  private static final class RecordIterator implements Iterator<Object> {

    private final BatchTransactionContext ctx;
    private final BatchQueueDelegate input;
    private final BatchQueueDelegate output;
    /**
     * The number of records this run reads, fixed when the iterator is built.
     */
    private final int size;
    private int read;
    private Record current;

    private RecordIterator(BatchTransactionContext ctx, BatchQueueDelegate input, BatchQueueDelegate output, int size) {
      this.ctx = ctx;
      this.input = input;
      this.output = output;
      this.size = size;
    }

    @Override
    public boolean hasNext() {
      // The end is set by the count taken at the start, not by the queue running empty.
      return read < size;
    }

    @Override
    public Object next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      try {
        // The previous record is moved to the output queue before the next is taken, so at most
        // one record sits outside both queues at a time.
        release();
        // Takes exactly one record; hasNext has already guaranteed it is within the counted size.
        current = input.poll(ctx, 1).get(0);
      } catch (MuleException e) {
        throw new MuleRuntimeException(e);
      }
      read++;
      return current.getPayload().getValue();
    }

    private Record current() {
      return current;
    }

    private void release() throws MuleException {
      if (current != null) {
        output.dispatch(ctx, singletonList(current));
        current = null;
      }
    }

    /**
     * @return every record of the run in order: those read, taken back from the output queue, then those left unread
     */
    private List<Record> finish() throws MuleException {
      release();
      List<Record> records = new ArrayList<>(size);
      // With size 5 and the processor stopping after 2 records, release puts record 2 into output,
      // output gives back 2 and input gives the remaining 3, making 5 in order.
      if (read > 0) {
        records.addAll(output.poll(ctx, read));
      }
      if (read < size) {
        records.addAll(input.poll(ctx, size - read));
      }
      return records;
    }
  }
}
