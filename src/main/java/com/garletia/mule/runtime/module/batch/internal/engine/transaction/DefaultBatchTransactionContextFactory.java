/*
 * Gives each context its own queue session, so contexts commit and roll back independently.
 * Contexts report themselves through opened and closed, which are called from beginTransaction and
 * from the end of commit or rollback. This keeps openContexts equal to the contexts with a live
 * transaction. closeAndRollback refuses new contexts from then on and rolls back those still open.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link DefaultBatchTransactionContext}s, each over a new session of the host's queue manager, and keeps track of
 * those with an open transaction.
 */
public class DefaultBatchTransactionContextFactory implements BatchTransactionContextFactory {

  private static final Logger logger = LoggerFactory.getLogger(DefaultBatchTransactionContextFactory.class);

  private final BatchEngine batchEngine;
  private final QueueManager queueManager;
  private final Set<BatchTransactionContext> openContexts = ConcurrentHashMap.newKeySet();
  /**
   * Volatile so that creators on other threads see the close.
   */
  private volatile boolean closed;

  public DefaultBatchTransactionContextFactory(BatchEngine batchEngine, QueueManager queueManager) {
    this.batchEngine = batchEngine;
    this.queueManager = queueManager;
  }

  /**
   * @throws IllegalStateException once the factory is closed
   */
  @Override
  public BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance) {
    if (closed) {
      throw new IllegalStateException("Batch transaction context factory is closed");
    }
    return new DefaultBatchTransactionContext(batchEngine.getJob(jobInstance.getOwnerJobName()), jobInstance,
                                              queueManager.getQueueSession(), this);
  }

  @Override
  public void closeAndRollback() {
    closed = true;
    // Each rollback removes its context from the set while the set is being iterated. The
    // concurrent set's iterator allows this without a ConcurrentModificationException.
    for (BatchTransactionContext ctx : openContexts) {
      try {
        ctx.rollback();
      } catch (ResourceManagerException e) {
        // A failed rollback is logged, and the loop goes on to the other contexts.
        logger.warn("Could not roll back batch transaction '{}'", ctx.getId(), e);
      }
    }
  }

  @Override
  public int countOpenTransactions() {
    return openContexts.size();
  }

  /**
   * Package-private, so only the contexts of this package report to it.
   */
  void opened(BatchTransactionContext ctx) {
    openContexts.add(ctx);
  }

  void closed(BatchTransactionContext ctx) {
    openContexts.remove(ctx);
  }
}
