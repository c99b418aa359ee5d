/*
 * Pushes records buffered during the load phase into the job instance's stepping queue. The block
 * size goes to the in-memory parent, and doFlush receives the records in a multimap keyed by
 * transaction context. Each context's records are dispatched to the stepping queue as one list.
 * They are then added to the job's loaded-record count when the result type supports it, and a
 * load-progress notification follows. Any failure in the loop is rethrown unchecked, with the
 * record count, the instance id and the job name.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.BatchJobResultAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RecordBuffer} used during the load phase to append records into the stepping queue created for the first batch step,
 * thus hiding from the instance being initiated the complexity of arranging those records into their corresponding blocks,
 * commiting them into the underlying queue and dealing with transactions
 */
public class LoadingQueueBuffer extends InMemoryRecordBuffer {

  /**
   * A fixed name, so every instance of this buffer reports the same name.
   */
  private static final String NAME = "BATCH_LOADING_QUEUE_BUFFER";
  private static final Logger logger = LoggerFactory.getLogger(LoadingQueueBuffer.class);
  private BatchQueueManager batchQueueManager;
  private NotificationDispatcher notificationFirer;

  public LoadingQueueBuffer(BatchQueueManager batchQueueManager, int blockSize, NotificationDispatcher notificationFirer) {
    // blockSize is handed to the parent unchanged; this class never reads it again.
    super(NAME, blockSize);
    this.notificationFirer = notificationFirer;
    this.batchQueueManager = batchQueueManager;
  }

  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance,
                         MultiMap<BatchTransactionContext, Record> records) {
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Loading %d records from instance %s of job %s", records.size(),
                                 jobInstance.getId(), jobInstance.getOwnerJobName()));
    }

    try {
      // There is one entry per distinct transaction context, so records sharing a context are
      // dispatched together; for example, five records under two contexts give two dispatches and
      // two notifications.
      for (Map.Entry<BatchTransactionContext, ? extends Collection<Record>> entry : records.toListValuesMap().entrySet()) {
        batchQueueManager.steppingQueue(jobInstance).dispatch(entry.getKey(), new ArrayList<>(entry.getValue()));
        BatchJobResult result = jobInstance.getResult();
        // Loaded records are only counted when the result is a BatchJobResultAdapter; other result
        // types skip the count but still get the notification.
        if (result instanceof BatchJobResultAdapter) {
          ((BatchJobResultAdapter) result).incrementLoadedRecords(entry.getValue().size());
        }
        // One progress notification per context group, fired after that group has been dispatched
        // and counted.
        notificationFirer.dispatch(new BatchNotification(jobInstance, BatchNotification.LOAD_PHASE_PROGRESS));
      }
    } catch (Exception e) {
      // The count in the message is the size of the whole multimap, not just the failing group,
      // and groups dispatched before the failure are not undone here.
      throw new MuleRuntimeException(I18nMessageFactory
          .createStaticMessage(String.format("Found exception while trying to flush %d records during loading phase for instance %s of job %s",
                                             records.size(), jobInstance.getId(),
                                             jobInstance.getOwnerJobName())),
                                     e);
    }
  }
}
