/*
 * Shared plumbing for step aggregators. A subclass builds an event from its gathered records and
 * calls run, which returns the failure instead of throwing it. On a failure, fail marks every
 * record and reports once. The subclass then calls beginTransaction and routeAndCommit to count
 * and route the records. A failed commit or route is rolled back before the error is rethrown. The
 * reporters must be set through their setters before any failure is reported.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.function.Consumer;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;

/**
 * Base class for the aggregators of a step: runs the aggregator's processor once on the records it gathered, marks those
 * records failed in the step when the run fails, reports the failures and then counts and routes the records on, in a
 * transaction of their own.
 */
public abstract class AbstractBatchStepAggregator implements BatchStepAggregator {

  /**
   * Supplies the transaction context factory and the counting and routing used by beginTransaction
   * and routeAndCommit.
   */
  @Inject
  @Named(BATCH_ENGINE)
  protected BatchEngine batchEngine;

  @Inject
  protected MuleContext muleContext;

  protected final DefaultBatchStep step;
  protected final boolean exceptionsDisabled;
  private final Processor processor;
  private final ComponentLocation location;
  /**
   * The reporters are left unset by the constructor and used without a null check, so the setters
   * must run before report is first called.
   */
  private StepErrorReporter errorReporter;
  private StepExceptionReporter exceptionReporter;

  /**
   * @param step               the step whose records this aggregator gathers
   * @param processor          runs once on each group of gathered records
   * @param exceptionsDisabled whether failures are reported as errors only, without their exceptions
   */
  protected AbstractBatchStepAggregator(DefaultBatchStep step, Processor processor, boolean exceptionsDisabled) {
    this.step = step;
    this.processor = processor;
    this.exceptionsDisabled = exceptionsDisabled;
    // Gives the aggregator's runs a location of its own under the step's name, separate from the
    // step's processors.
    this.location = new ComponentLocation(step.getName() + "/aggregator");
  }

  /**
   * Runs the processor on {@code event}, as the step runs its own. A failure of {@code onSuccess}, run on the resulting
   * event, fails the run too.
   *
   * @return the failure of the run, or {@code null} if it succeeded
   */
  protected Exception run(BatchJobInstanceAdapter jobInstance, CoreEvent event, Consumer<CoreEvent> onSuccess) {
    try {
      // Failures of the processor come back as the return value; only a MuleException thrown by
      // step.run itself escapes, wrapped as unchecked.
      return step.run(processor, location, jobInstance, event, onSuccess);
    } catch (MuleException e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Marks every record of a failed run failed in the step, and reports the failure. The records came out of the batch queues,
   * which keep exceptions out of a record, so a record is only marked with its {@link BatchError}.
   */
  protected void fail(List<Record> records, Exception failure) {
    // One error is extracted and shared by all records of the run, so a run of 100 records yields
    // one error object and one report, not 100.
    BatchError error = BatchUtils.extractError(failure);
    for (Record record : records) {
      record.markAsFailedInStep(step, error);
    }
    report(error, failure);
  }

  protected void report(BatchError error, Exception exception) {
    errorReporter.report(error);
    // With exceptions disabled, only the error reaches a reporter and the exception object is
    // dropped.
    if (!exceptionsDisabled) {
      exceptionReporter.report(exception);
    }
  }

  /**
   * @return a context of {@code jobInstance} with a transaction begun
   */
  protected BatchTransactionContext beginTransaction(BatchJobInstanceAdapter jobInstance) {
    // Each call creates a fresh context, so every aggregation gets a transaction of its own.
    BatchTransactionContext ctx = batchEngine.getTransactionContextFactory().createTransactionContext(jobInstance);
    try {
      ctx.beginTransaction();
    } catch (ResourceManagerException e) {
      throw new MuleRuntimeException(e);
    }
    return ctx;
  }

  /**
   * Counts {@code records} in the result of the instance of {@code ctx} and routes them to their next step, then commits the
   * transaction of {@code ctx}; if that fails, it is rolled back.
   */
  protected void routeAndCommit(BatchTransactionContext ctx, List<Record> records) {
    try {
      // Routing happens before the commit so that counting and routing land in the same
      // transaction. If either step throws, nothing is committed.
      batchEngine.updateStatisticsAndRoute(ctx, records);
      ctx.commit();
    } catch (Exception e) {
      rollback(ctx, e);
      // Unchecked failures are rethrown as they are; checked ones are wrapped, after the rollback
      // has run.
      throw e instanceof RuntimeException ? (RuntimeException) e : new MuleRuntimeException(e);
    }
  }

  /**
   * Rolls back the transaction of {@code ctx}, which puts the records taken in it back into their queue, after {@code failure}.
   */
  protected void rollback(BatchTransactionContext ctx, Exception failure) {
    try {
      ctx.rollback();
    } catch (ResourceManagerException e) {
      // A failing rollback is attached to the original failure rather than replacing it, so the
      // caller still sees why the run failed.
      failure.addSuppressed(e);
    }
  }

  @Override
  public void setExceptionReporter(StepExceptionReporter exceptionReporter) {
    this.exceptionReporter = exceptionReporter;
  }

  @Override
  public void setErrorReporter(StepErrorReporter errorReporter) {
    this.errorReporter = errorReporter;
  }
}
