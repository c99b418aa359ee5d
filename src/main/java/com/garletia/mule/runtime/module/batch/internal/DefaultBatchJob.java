/*
 * Starts and loads batch job instances and gives the engine what it needs to run them. initialise
 * links the steps into a chain and registers the job. process then creates one instance per event,
 * stores it, turns the payload into an iterator and loads the records within one transaction
 * before calling execute. On failure it records an input or loading error and calls
 * finishExecution itself. The engine calls executeOnComplete and getStepById back while the
 * instance runs and when it ends.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_INSTANCE_STORE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_JOB_INSTANCE_ID_VARIABLE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.DEFAULT_BLOCK_SIZE;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.CANCELLED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_INPUT;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_LOADING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.LOADING;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.BufferUtils;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.LoadingQueueBuffer;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.privileged.processor.MessageProcessors;

/**
 * A batch job as the program defines it: a name, ordered steps, a block size, the number of failed records it tolerates and
 * an optional on complete processor. As a {@link Processor}, it starts a new instance for each event it receives: every item
 * of the event's payload becomes a record, loaded into the instance's stepping queue, and the engine then processes them.
 * The resulting event carries the instance's id in the {@code batchJobInstanceId} variable.
 * <p>
 * Joined with {@code LifecycleUtils.initialiseIfNeeded(job, true, muleContext)}, which registers it with the engine.
 */
public class DefaultBatchJob implements BatchJobAdapter, Processor, Initialisable {

  /**
   * The engine this job registers with in initialise and hands each new instance to, injected
   * under the name the configurator registers it with.
   */
  @Inject
  @Named(BATCH_ENGINE)
  private BatchEngine batchEngine;

  @Inject
  @Named(BATCH_INSTANCE_STORE)
  private BatchJobInstanceStore jobInstanceStore;

  /**
   * Handed to the loading buffer on every load.
   */
  @Inject
  private NotificationDispatcher notificationDispatcher;

  @Inject
  private MuleContext muleContext;

  private final String name;
  private final BatchRecordProcessors recordProcessors;
  private final int maxFailedRecords;
  /**
   * Records per loading block; read when load creates its buffer, so a change affects only
   * instances loaded afterwards.
   */
  private int blockSize = DEFAULT_BLOCK_SIZE;
  /**
   * Optional; when null, executeOnComplete does nothing.
   */
  private Processor onComplete;

  /**
   * @param maxFailedRecords how many records may fail before the instance fails; -1 for no limit
   */
  public DefaultBatchJob(String name, BatchRecordProcessors recordProcessors, int maxFailedRecords) {
    this.name = name;
    this.recordProcessors = recordProcessors;
    this.maxFailedRecords = maxFailedRecords;
  }

  /**
   * Tells each step which step follows it and joins it, then registers the job with the engine.
   */
  @Override
  public void initialise() throws InitialisationException {
    // Example: steps A, B and C link as A to B and B to C, and C gets no next step, which makes C
    // the last step, past which the engine routes no records. Every step must be a
    // DefaultBatchStep for the cast to work. Linking happens before registerJob, so the engine
    // never sees an unlinked job.
    List<BatchStepAdapter> steps = recordProcessors.getSteps();
    for (int i = 0; i < steps.size(); i++) {
      ((DefaultBatchStep) steps.get(i)).setNextStep(i + 1 < steps.size() ? steps.get(i + 1) : null);
      initialiseIfNeeded(steps.get(i), true, muleContext);
    }
    batchEngine.registerJob(this);
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    // A fresh id per event, so each call starts an independent instance.
    DefaultBatchJobInstance jobInstance = new DefaultBatchJobInstance(muleContext.getUniqueIdString(), name, event);
    // Stored before it moves to LOADING, so the instance can be found, and cancelled, while it
    // loads.
    jobInstanceStore.store(jobInstance);
    batchEngine.changeStatus(jobInstance, LOADING);
    BatchJobResultAdapter result = (BatchJobResultAdapter) jobInstance.getResult();
    // finishExecution, stopResumableExecution or cancel later stop this clock.
    result.startClock();

    // Stays null until the payload has been turned into an iterator; the catch uses this to tell
    // an input failure from a loading one.
    Iterator<?> items = null;
    try {
      items = iterate(event.getMessage().getPayload().getValue());
      // Example: a list of 250 items gives a record count of 250. If the instance is cancelled
      // mid-load, only the records read so far are counted.
      jobInstance.setRecordCount(load(jobInstance, items));
      // Also runs for an empty payload, with a record count of zero.
      batchEngine.execute(jobInstance);
    } catch (Exception e) {
      // Example: a String payload throws in iterate and leaves items null, so the instance goes to
      // FAILED_INPUT. A failure inside load, or one thrown by execute, goes to FAILED_LOADING.
      if (items == null) {
        result.setInputPhaseError(BatchUtils.extractError(e));
        batchEngine.changeStatus(jobInstance, FAILED_INPUT);
      } else {
        result.setLoadingPhaseError(BatchUtils.extractError(e));
        batchEngine.changeStatus(jobInstance, FAILED_LOADING);
      }
      // Runs the on complete processor and disposes of the queues. The failed status is kept,
      // since finishExecution only turns EXECUTING into SUCCESSFUL.
      batchEngine.finishExecution(jobInstance, true);
    }
    // Returned on success and on failure alike; the exception is not rethrown, so the caller reads
    // the outcome from the instance with this id.
    return CoreEvent.builder(event).addVariable(BATCH_JOB_INSTANCE_ID_VARIABLE, TypedValue.of(jobInstance.getId())).build();
  }

  /**
   * @return an iterator over the items of {@code payload}: an {@link Iterable}, an {@link Iterator} or an array
   * @throws IllegalArgumentException for any other payload
   */
  private Iterator<?> iterate(Object payload) {
    if (payload instanceof Iterable) {
      return ((Iterable<?>) payload).iterator();
    }
    if (payload instanceof Iterator) {
      // An Iterator payload is consumed in place and can be walked only once.
      return (Iterator<?>) payload;
    }
    if (payload != null && payload.getClass().isArray()) {
      // Arrays, primitive ones included, are read through reflection, which boxes each element.
      return IntStream.range(0, Array.getLength(payload)).mapToObj(i -> Array.get(payload, i)).iterator();
    }
    throw new IllegalArgumentException(String.format("Batch job '%s' can't split a payload of type %s into records", name,
                                                     payload != null ? payload.getClass().getName() : "null"));
  }

  /**
   * Loads one record per item into the stepping queue, committing each block as it fills.
   *
   * @return the number of records loaded
   */
  private long load(BatchJobInstanceAdapter jobInstance, Iterator<?> items) throws Exception {
    // The context belongs to this instance and is closed here, either by the final commit or by
    // the rollback.
    BatchTransactionContext ctx = batchEngine.getTransactionContextFactory().createTransactionContext(jobInstance);
    LoadingQueueBuffer buffer = new LoadingQueueBuffer(batchEngine.getBatchQueueManager(), blockSize, notificationDispatcher);
    // Every record starts at the first step; the engine later moves it on by step name.
    String firstStep = recordProcessors.getSteps().get(0).getName();
    long count = 0;
    ctx.beginTransaction();
    try {
      // a cancelled instance reads no more of its input
      while (jobInstance.getStatus() != CANCELLED && items.hasNext()) {
        Record record = new Record(TypedValue.of(items.next()));
        record.setCurrentStepId(firstStep);
        BufferUtils.addToBufferInSplitTransaction(jobInstance, buffer, ctx, instance -> ctx, record);
        count++;
      }
      // Sends the partial last block before the final commit; for example, 250 records with a
      // block size of 100 leave 50 here.
      buffer.flushAndForget(jobInstance);
      ctx.commit();
    } catch (Exception e) {
      // On any failure the buffered records are dropped and the transaction is rolled back, then
      // the exception reaches process, which records the loading failure.
      buffer.forget(jobInstance);
      ctx.rollback();
      throw e;
    }
    return count;
  }

  /**
   * A failure of the on complete processor is kept as the result's on complete phase error.
   */
  @Override
  public void executeOnComplete(BatchJobInstanceAdapter jobInstance) {
    if (onComplete == null) {
      return;
    }
    // The event keeps what the instance retained of its starting event, but carries the job result
    // as its payload.
    CoreEvent event = jobInstance.getBatchEvent().asEventBuilder(this, null)
        .message(Message.of(jobInstance.getResult()))
        .build();
    try {
      // Only a MuleException becomes the phase error; any other exception propagates out of
      // finishExecution.
      MessageProcessors.processToApply(event, onComplete);
    } catch (MuleException e) {
      ((BatchJobResultAdapter) jobInstance.getResult()).setOnCompletePhaseError(BatchUtils.extractError(e));
    }
  }

  @Override
  public BatchStepAdapter getStepById(String stepId) {
    // Linear search by step name; the first step with that name wins.
    for (BatchStepAdapter step : recordProcessors.getSteps()) {
      if (step.getName().equals(stepId)) {
        return step;
      }
    }
    throw new IllegalArgumentException(String.format("Batch job '%s' has no step '%s'", name, stepId));
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<BatchStep> getSteps() {
    return Collections.unmodifiableList(recordProcessors.getSteps());
  }

  @Override
  public int getMaxFailedRecords() {
    // Example: with 2, the instance fails when the third record fails; with 0, when the first one
    // does; with -1, never.
    return maxFailedRecords;
  }

  @Override
  public int getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public void setOnComplete(Processor onComplete) {
    this.onComplete = onComplete;
  }

  @Override
  public MuleContext getMuleContext() {
    return muleContext;
  }
}
