package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.io.IOException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.internal.streaming.StreamingUtils;

/**
 * Utility class to help out operating over {@link RecordBuffer} instances
 */
public class BufferUtils {

  /**
   * Adds a record to the {@code buffer}, commits the whole block in single transaction if the block reaches its size with the
   * inclusion of the given {@code record}, and returns the buffer size after the addition took place.
   *
   * @param jobInstance        {@link BatchJobInstanceAdapter} being processed
   * @param buffer             the buffer the records are being added to. Will not be {@code null}
   * @param txContext          a {@link BatchTransactionContext} for the queue's stepping queue delegate
   * @param contextProvider    a {@link BatchTransactionContextProvider} instance which knows about the needed transaction contexts
   * @param record             a {@link Record} to be added to the buffer
   * @return the size of the {@code buffer} after doing the addition
   */
  public static int addToBufferInSplitTransaction(BatchJobInstanceAdapter jobInstance, RecordBuffer buffer,
                                                  BatchTransactionContext txContext,
                                                  BatchTransactionContextProvider contextProvider, Record record) {


    // Locking on the buffer keeps add, acknowledgement and commit as one step, so no other
    // thread's record slips in between a block filling and its commit.
    synchronized (buffer) {
      try {
        // Consuming any repeatable stream here keeps the buffered record from holding an open
        // cursor. Read failures surface as unchecked exceptions.
        record.setPayload(StreamingUtils.consumeRepeatableValue(record.getPayload()), record.getAttributes());
      } catch (IOException e) {
        throw new MuleRuntimeException(e);
      }

      // The buffer gets the provider's context, which may differ from txContext, the context
      // acknowledged and committed below.
      int currentBlockSize = buffer.add(jobInstance, contextProvider.get(jobInstance), record);
      // Without txContext the record is only buffered. Nothing is acknowledged or committed.
      if (txContext != null) {
        txContext.ackSingleRecordProcessed();

        if (txContext.isBlockCompleted()) {
          //commit current transaction and start a new one
          BatchUtils.commit(txContext);
        }
      }

      return currentBlockSize;
    }
  }
}
