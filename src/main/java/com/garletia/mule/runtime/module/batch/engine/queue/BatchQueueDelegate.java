package com.garletia.mule.runtime.module.batch.engine.queue;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * One queue of a job instance, used within the transaction of a {@link BatchTransactionContext}.
 */
public interface BatchQueueDelegate {

  /**
   * Puts {@code records} into the queue within the transaction of {@code ctx}.
   */
  void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException;

  /**
   * Puts {@code records} into the queue and has {@code manager} commit the transaction of {@code ctx}; if they can't be put,
   * {@code manager} rolls it back.
   */
  void dispatchAndCommit(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records,
                         BatchContextTransactionManager manager);

  /**
   * Takes up to {@code maxRecords} records within the transaction of {@code ctx}, waiting a while for the first one.
   *
   * @return the records taken, none if none came
   */
  List<Record> poll(BatchTransactionContext ctx, int maxRecords) throws MuleException;

  /**
   * @return the number of records in the queue, as seen from the transaction of {@code ctx}
   */
  int size(BatchTransactionContext ctx);

  /**
   * Discards every record in the queue.
   */
  void clear();
}
