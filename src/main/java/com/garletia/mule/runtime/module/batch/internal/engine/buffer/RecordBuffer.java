package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;

import org.mule.runtime.api.meta.NamedObject;

/**
 * Buffers records so they can be flushed all at once
 */
public interface RecordBuffer extends NamedObject {

  /**
   * @param jobInstance     job instance to which the record will be added to
   * @param contextProvider the context provider used to grab a transaction context
   * @param record          the record being added to the buffer
   * @return the total of records currently stored in the buffer for the given {@code jobInstance}
   */
  int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContextProvider contextProvider, Record record);

  /**
   * @param jobInstance        job instance to which the record will be added to
   * @param transactionContext transaction context related to {@code record}
   * @param record             the record being added to the buffer
   * @return the total of records currently stored in the buffer for the given {@code jobInstance}
   */
  int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext transactionContext, Record record);

  /**
   * Flushes all the records for the given {@code jobInstance}
   *
   * @param jobInstance job instance whose records are flushed
   */
  void flush(BatchJobInstanceAdapter jobInstance);

  /**
   * Flushes all the records for the given {@code jobInstance} and resets all internal references for it.
   *
   * @param jobInstance job instance whose records are flushed
   */
  void flushAndForget(BatchJobInstanceAdapter jobInstance);

  /**
   * Clears all internal references relative to the given {@code jobInstance}
   *
   * @param jobInstance the job instance being cleared
   */
  void forget(BatchJobInstanceAdapter jobInstance);

  /**
   * @param jobInstance job instance whose buffered records are counted
   * @return the total number of records currently stored in the buffer associated to the given {@code jobInstance}
   */
  long size(BatchJobInstanceAdapter jobInstance);
}
