/*
 * Writes records to, and takes them from, a named queue reached through a transaction context, so
 * every put and take belongs to that context's transaction and takes effect only when it commits.
 * Records are stored as the serializer's byte arrays and turned back into records when taken.
 * Subclasses only supply the queue name, which is rebuilt on each call. dispatchAndCommit leaves
 * ending the transaction to the given manager, which either commits or rolls back.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * Base {@link BatchQueueDelegate} over a named queue of the host's {@link QueueManager}. Records go into the queue serialized
 * with the given {@link ObjectSerializer}.
 */
public abstract class AbstractBatchQueueDelegate implements BatchQueueDelegate {

  protected final BatchJobInstanceAdapter jobInstance;
  private final QueueManager queueManager;
  private final long queueTimeout;
  private final ObjectSerializer serializer;

  public AbstractBatchQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout,
                                    ObjectSerializer serializer, MuleContext muleContext) {
    this.jobInstance = jobInstance;
    this.queueManager = queueManager;
    this.queueTimeout = queueTimeout;
    this.serializer = serializer;
  }

  /**
   * @return the name of the queue, which subclasses build from their own fields
   */
  protected abstract String buildQueueName();

  @Override
  public void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException {
    Queue queue = ctx.getQueue(buildQueueName());
    try {
      for (Record record : records) {
        queue.put(serializer.serialize(record));
      }
    } catch (InterruptedException e) {
      // The interrupt flag is set again before wrapping, so callers up the stack can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new DefaultMuleException(e);
    }
  }

  @Override
  public void dispatchAndCommit(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records,
                                BatchContextTransactionManager manager) {
    try {
      dispatch(ctx, records);
      // Committed only after every record was put. A MuleException while putting goes to rollback,
      // which is given the whole list, including records already put.
      manager.commit(ctx);
    } catch (MuleException e) {
      manager.rollback(ctx, jobInstance, records, e);
    }
  }

  /**
   * A taken record has no completion tracker, since it is not serialized, so each gets a new one.
   */
  @Override
  public List<Record> poll(BatchTransactionContext ctx, int maxRecords) throws MuleException {
    Queue queue = ctx.getQueue(buildQueueName());
    List<Record> records = new ArrayList<>(maxRecords);
    try {
      // Only the first take waits, up to queueTimeout, and that first item is taken whatever
      // maxRecords is.
      Serializable item = queue.poll(queueTimeout);
      while (item != null) {
        Record record = serializer.deserialize((byte[]) item);
        record.setCompletionCallback(new RecordCompletableFuture());
        records.add(record);
        // Later takes don't wait. With maxRecords 3 and five items queued, the loop takes three
        // and leaves two; with two queued, the third take returns null and two come back.
        item = records.size() < maxRecords ? queue.poll(0) : null;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DefaultMuleException(e);
    }
    return records;
  }

  @Override
  public int size(BatchTransactionContext ctx) {
    return ctx.getQueue(buildQueueName()).size();
  }

  @Override
  public void clear() {
    // A new session from the queue manager is used, so the clear is tied to no context's
    // transaction.
    queueManager.getQueueSession().getQueue(buildQueueName()).clear();
  }
}
