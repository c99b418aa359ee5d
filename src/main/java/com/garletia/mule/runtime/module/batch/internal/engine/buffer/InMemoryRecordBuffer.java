/*
 * Buffers records per job instance id, each grouped under the transaction context it was added
 * with. add flushes an instance's buffer once it holds blockSize records in total. flush removes
 * the buffer and hands it to doFlush. All public methods except flushAndForget are synchronized on
 * the buffer, so doFlush runs while other adds wait.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.util.MultiMap;

/**
 * A {@link RecordBuffer} that keeps the records of each job instance in memory, under the transaction context they were
 * added with, and flushes them once they reach the block size.
 */
public abstract class InMemoryRecordBuffer extends AbstractRecordBuffer {

  private final int blockSize;
  /**
   * A plain HashMap, guarded by the synchronized methods of this class.
   */
  private final Map<String, MultiMap<BatchTransactionContext, Record>> buffers = new HashMap<>();

  public InMemoryRecordBuffer(String name, int blockSize) {
    super(name);
    this.blockSize = blockSize;
  }

  @Override
  public synchronized int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext transactionContext,
                              Record record) {
    MultiMap<BatchTransactionContext, Record> buffer = buffers.computeIfAbsent(jobInstance.getId(), id -> new MultiMap<>());
    buffer.put(transactionContext, record);
    // The count spans all contexts. With blockSize 3, the third add of an instance flushes all
    // three records and the method returns 0.
    if (buffer.size() >= blockSize) {
      flush(jobInstance);
    }
    // The returned count is taken after any flush, so it is what remains buffered.
    return (int) size(jobInstance);
  }

  /**
   * Hands the buffered records of {@code jobInstance} to {@link #doFlush}, leaving its buffer empty.
   */
  @Override
  public synchronized void flush(BatchJobInstanceAdapter jobInstance) {
    // The buffer is removed before doFlush runs, so it is left empty even if doFlush throws.
    MultiMap<BatchTransactionContext, Record> records = buffers.remove(jobInstance.getId());
    // An unknown or empty instance does not call doFlush at all.
    if (records != null && records.size() > 0) {
      doFlush(jobInstance, records);
    }
  }

  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    // flush has already removed the buffer, so forget only drops records added between the two
    // calls.
    flush(jobInstance);
    forget(jobInstance);
  }

  @Override
  public synchronized void forget(BatchJobInstanceAdapter jobInstance) {
    buffers.remove(jobInstance.getId());
  }

  @Override
  public synchronized long size(BatchJobInstanceAdapter jobInstance) {
    MultiMap<BatchTransactionContext, Record> buffer = buffers.get(jobInstance.getId());
    // An instance with no buffer reports 0.
    return buffer != null ? buffer.size() : 0;
  }

  /**
   * Delivers the flushed records of {@code jobInstance}, grouped by their transaction context.
   */
  protected abstract void doFlush(BatchJobInstanceAdapter jobInstance, MultiMap<BatchTransactionContext, Record> records);
}
