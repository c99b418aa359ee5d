/*
 * Queues records for the regular steps of one batch job instance and tells registered listeners
 * about each dispatch. Both dispatch paths write through the inherited dispatch. The transactional
 * path commits through the given manager before it notifies listeners. On a MuleException it rolls
 * back instead, so in that path listeners hear only of records whose commit succeeded.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * Implementation of {@link BatchQueueDelegate} for regular steps of a batch job.
 */
public class SteppingQueueDelegate extends AbstractBatchQueueDelegate {

  /**
   * May be null, in which case notifyListeners notifies no one.
   */
  private final List<BatchProcessingListener> listeners;

  public SteppingQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout,
                               ObjectSerializer serializer, MuleContext muleContext,
                               List<BatchProcessingListener> listeners) {
    super(jobInstance, queueManager, queueTimeout, serializer, muleContext);
    this.listeners = listeners;
  }

  @Override
  public void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException {
    // Listeners are called only after the inherited dispatch returns; if it throws, the exception
    // propagates and no listener runs.
    super.dispatch(ctx, records);

    notifyListeners(records);
  }

  @Override
  protected String buildQueueName() {
    // The queue name joins the owning job name and the instance id, so instances with different
    // ids get different stepping queues, e.g. job "orders", instance "42" gives BSQ-orders-42.
    return String.format("BSQ-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId());
  }

  @Override
  public void dispatchAndCommit(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance,
                                List<Record> records, BatchContextTransactionManager manager) {
    try {
      super.dispatch(ctx, records);
      manager.commit(ctx);
      notifyListeners(records);
    } catch (MuleException e) {
      // A MuleException from either the dispatch or the commit lands here, and no listener is
      // notified. The rollback uses the jobInstance parameter, which shadows the field.
      manager.rollback(ctx, jobInstance, records, e);
    }
  }

  private void notifyListeners(Collection<Record> records) {
    if (listeners != null) {
      for (BatchProcessingListener listener : listeners) {
        listener.onSteppingQueueDispatch(jobInstance, records);
      }
    }
  }

}
