/*
 * Base for record buffers that keeps the buffer name and reduces the provider-based add to the
 * context-based add, so subclasses only need to implement the overload that takes a transaction
 * context.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;

/**
 * Base implementation for a {@link RecordBuffer}
 */
public abstract class AbstractRecordBuffer implements RecordBuffer {

  private final String name;

  public AbstractRecordBuffer(String name) {
    this.name = name;
  }

  @Override
  public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContextProvider contextProvider, Record record) {
    // The job instance's transaction context is resolved from the provider first, then the record
    // is handed on.
    return add(jobInstance, contextProvider.get(jobInstance), record);
  }

  @Override
  public String getName() {
    return name;
  }
}
