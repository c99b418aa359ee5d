/*
 * Processes one record at a time for the engine. onRecord builds an event, runs the processor
 * through run, marks the record, and then either hands it to the aggregator or returns it to be
 * counted and routed. The engine calls finishIfCompleted and releaseResources for each instance as
 * it ends. The step span starts with the first record processed and ends when endStepSpan is
 * called. DefaultBatchJob links the steps through setNextStep during its own initialise.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.CANCELLED;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import jakarta.inject.Inject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.streaming.StreamCloserService;
import org.mule.runtime.tracer.api.EventTracer;

/**
 * A step of a batch job: runs its processor on each record, on an event built from the instance's batch event and the
 * record. A record the processor succeeded on takes the resulting event's payload, attributes and variables; one it failed
 * on is marked failed in this step.
 * <p>
 * A step may carry a {@link BatchStepAggregator}: a record the processor succeeded on then goes to the aggregator, which
 * counts and routes it itself, so {@link #onRecord} returns null for it. Once every record of an instance has passed the
 * processor, {@link #finishIfCompleted} flushes what the aggregator still holds for it.
 */
public class DefaultBatchStep implements BatchStepAdapter, Initialisable {

  @Inject
  private MuleContext muleContext;

  @Inject
  private FlowTraceManager flowTraceManager;

  @Inject
  private StreamCloserService streamCloserService;

  @Inject
  private EventTracer<CoreEvent> coreEventTracer;

  private final String name;
  private final Processor processor;
  /**
   * Built from the step name and passed to every run of the processor.
   */
  private final ComponentLocation location;
  private BatchStepAggregator aggregator;
  /**
   * Set by DefaultBatchJob.initialise; null marks the last step.
   */
  private BatchStepAdapter nextStep;
  /**
   * The event of the first record processed since the step's span started; its span is the step's.
   */
  private final AtomicReference<CoreEvent> stepSpanEvent = new AtomicReference<>();

  public DefaultBatchStep(String name, Processor processor) {
    this.name = name;
    this.processor = processor;
    this.location = new ComponentLocation(name);
  }

  /**
   * Joins the step's aggregator, if any.
   */
  @Override
  public void initialise() throws InitialisationException {
    // The aggregator is joined only if setAggregator was called before this runs.
    initialiseIfNeeded(aggregator, true, muleContext);
  }

  @Override
  public Record onRecord(Record record, BatchTransactionContext ctx) throws MuleException {
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    CoreEvent.Builder builder = jobInstance.getBatchEvent().asEventBuilder(ctx.getJob(), null)
        .message(Message.builder().payload(record.getPayload()).attributes(record.getAttributes()).build());
    record.getAllVariables().forEach(builder::addVariable);
    CoreEvent event = builder.build();
    // Only the first record after a reset sets the span event; compareAndSet keeps concurrent
    // records from replacing it.
    stepSpanEvent.compareAndSet(null, event);

    // record::updateWith copies the resulting event into the record; if it throws, the record
    // counts as failed in this step.
    Exception failure = run(processor, location, jobInstance, event, record::updateWith);
    if (failure != null) {
      // Example: a processor that throws on a record marks it failed in this step. The record
      // still goes back to the engine, which counts it as failed and routes it like any other.
      record.markAsFailedInStep(this, BatchUtils.extractError(failure));
    }
    // Marked processed by this step whether or not it failed.
    record.markAsProcessedByStep(this);

    // Failed records bypass the aggregator, so a step that has one still returns them for the
    // engine to count; it holds only successes.
    if (aggregator != null && failure == null) {
      aggregator.add(record, ctx);
      return null;
    }
    return record;
  }

  /**
   * Runs {@code processor}, of this step or of its aggregator, on {@code event}. A failure of {@code onSuccess}, run on the
   * resulting event, fails the run too.
   *
   * @return the failure of the run, or {@code null} if it succeeded
   */
  public Exception run(Processor processor, ComponentLocation location, BatchJobInstanceAdapter jobInstance, CoreEvent event,
                       Consumer<CoreEvent> onSuccess)
      throws MuleException {
    // An AtomicReference, because the anonymous template can't assign a local variable.
    AtomicReference<Exception> failure = new AtomicReference<>();
    // A new template per run binds the processor and location; its callbacks feed onSuccess and
    // the failure holder.
    new BatchProcessingTemplate(processor, location, flowTraceManager, streamCloserService) {

      @Override
      protected void onSuccess(BatchJobInstanceAdapter instance, CoreEvent resultEvent) {
        onSuccess.accept(resultEvent);
      }

      @Override
      protected void onException(BatchJobInstanceAdapter instance, Exception e, CoreEvent inputEvent) {
        failure.set(e);
      }
    }.process(jobInstance, event, coreEventTracer);
    // Null when onException never ran.
    return failure.get();
  }

  /**
   * Every record of {@code jobInstance} passed the step once as many were counted in the step's result, or are held by its
   * aggregator, as the instance has.
   */
  @Override
  public boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx) {
    // Example: 10 records, 7 counted and 3 held by the aggregator give 10, so the 3 are flushed
    // and true is returned; 7 counted and 2 held give 9, so it returns false.
    long held = aggregator != null ? aggregator.size(jobInstance) : 0;
    if (jobInstance.getResult().getResultForStep(name).getReceivedRecords() + held < jobInstance.getRecordCount()) {
      return false;
    }
    // With nothing held, no flush is made, even though the step is complete.
    if (held > 0) {
      aggregator.flush(jobInstance);
    }
    return true;
  }

  /**
   * The aggregator gives up what it holds only for an instance that failed or was cancelled: a stopped one keeps it for when
   * it is resumed.
   */
  @Override
  public void releaseResources(BatchJobInstanceAdapter jobInstance) {
    BatchJobInstanceStatus status = jobInstance.getStatus();
    // finishExecution calls this for every step; a successful instance leaves the aggregator
    // untouched here.
    if (aggregator != null && (status.isFailure() || status == CANCELLED)) {
      aggregator.releaseResources(jobInstance);
    }
  }

  /**
   * Ends the step's span, which the next record processed starts again.
   */
  public void endStepSpan() {
    // getAndSet(null) ends the span at most once, even when called concurrently, and lets the next
    // onRecord store a new span event.
    CoreEvent spanEvent = stepSpanEvent.getAndSet(null);
    if (spanEvent != null) {
      coreEventTracer.endCurrentSpan(spanEvent);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isLast() {
    // Relies on setNextStep having been called; until DefaultBatchJob links the steps, every step
    // reads as last.
    return nextStep == null;
  }

  @Override
  public BatchStepAdapter getNextStep() {
    return nextStep;
  }

  void setNextStep(BatchStepAdapter nextStep) {
    this.nextStep = nextStep;
  }

  /**
   * Also gives the aggregator the reporters of this step's failures.
   */
  public void setAggregator(BatchStepAggregator aggregator) {
    this.aggregator = aggregator;
    // The reporters carry this step's name, so the aggregator's failures are reported against this
    // step.
    aggregator.setErrorReporter(new StepErrorReporter(name));
    aggregator.setExceptionReporter(new StepExceptionReporter(name));
  }
}
