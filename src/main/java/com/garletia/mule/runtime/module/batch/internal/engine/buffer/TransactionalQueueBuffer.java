/*
 * Buffers records in memory, grouped by the transaction context they were added with. On flush it
 * hands each group to the job instance's queue delegate, which subclasses pick. The delegate puts
 * the group into its queue and then calls back into this class as the transaction manager: commit
 * on success, rollback on failure. Rollback always ends by throwing, so a failed group stops the
 * flush. The queue manager is taken from the engine once, at construction.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;

/**
 * A buffer whose records, on flush, go into a queue of their job instance within the transaction of the context they were
 * added with, which is then committed. It flushes only when asked to.
 */
public abstract class TransactionalQueueBuffer extends InMemoryRecordBuffer implements BatchContextTransactionManager {

  protected final BatchQueueManager batchQueueManager;

  /**
   * @param exceptionsDisabled passed by the subclasses; this buffer only routes records, so it does not mark them failed
   */
  public TransactionalQueueBuffer(String name, BatchEngine batchEngine, boolean exceptionsDisabled) {
    super(name, Integer.MAX_VALUE);
    this.batchQueueManager = batchEngine.getBatchQueueManager();
  }

  /**
   * @return the queue the records of {@code jobInstance} go into
   */
  protected abstract BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance);

  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance, MultiMap<BatchTransactionContext, Record> records) {
    // Each context's records are dispatched and committed as one unit, so a commit never covers
    // records of another context. If a group fails, rollback throws out of forEach, and the groups
    // after it stay unflushed.
    records.toListValuesMap().forEach((ctx, ctxRecords) -> getDelegate(jobInstance).dispatchAndCommit(ctx, jobInstance,
                                                                                                     ctxRecords, this));
  }

  /**
   * Commits the transaction of {@code ctx}, and starts a new one for whoever owns the context to end.
   */
  @Override
  public void commit(BatchTransactionContext ctx) {
    BatchUtils.commit(ctx);
  }

  /**
   * Rolls back the transaction of {@code ctx}, which puts the block taken in it back into its queue, and raises the failure so
   * that the work on that block goes no further.
   */
  @Override
  public void rollback(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records,
                       Exception exception) {
    try {
      ctx.rollback();
    } catch (ResourceManagerException e) {
      // A failed rollback is kept as suppressed, so the dispatch failure stays the cause of what
      // is thrown.
      exception.addSuppressed(e);
    }
    // Thrown even when the rollback worked. The message counts only the records of the failed
    // group.
    throw new MuleRuntimeException(createStaticMessage(format("Could not queue %d records of instance '%s' of batch job '%s'",
                                                              records.size(), jobInstance.getId(),
                                                              jobInstance.getOwnerJobName())),
                                   exception);
  }
}
