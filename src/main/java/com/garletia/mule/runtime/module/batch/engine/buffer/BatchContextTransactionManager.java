/*
 * Lets BatchQueueDelegate.dispatchAndCommit end a block's transaction: it commits once records are
 * dispatched, or it rolls back, given the records and the failure, when dispatch failed.
 */
package com.garletia.mule.runtime.module.batch.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.List;

/**
 * Ends the transaction of a {@link BatchTransactionContext} into which records were dispatched.
 */
public interface BatchContextTransactionManager {

  /**
   * Commits the records dispatched within the transaction of ctx.
   */
  void commit(BatchTransactionContext ctx);

  /**
   * Rolls back the transaction of {@code ctx} after {@code records} of {@code jobInstance} could not be dispatched because of
   * {@code exception}.
   */
  void rollback(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records, Exception exception);
}
