package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;

import org.mule.api.annotation.NoImplement;

/**
 * Marked NoImplement, so it is implemented by the runtime and not by callers.
 */
@NoImplement
public interface BatchStepAggregator {

  /**
   * Performs the necessary logical to be executed when a queue flush occurs.
   *
   * @param jobInstance the {@link BatchJobInstanceAdapter} being executed which causes the flush.
   */
  void flush(BatchJobInstanceAdapter jobInstance);

  /**
   * Releases all the resources hold by this aggregator
   *
   * @param jobInstance the {@link BatchJobInstanceAdapter} whose resources are released.
   */
  void releaseResources(BatchJobInstanceAdapter jobInstance);

  /**
   *
   * @param record the {@link Record} to be added
   * @param ctx the current {@link BatchTransactionContext}
   * @return the number of records added into the aggregator
   */
  int add(Record record, BatchTransactionContext ctx);

  /**
   * Counted per job instance and returned as a long.
   */
  long size(BatchJobInstanceAdapter jobInstance);

  boolean isStreaming();

  /**
   * Boxed Integer, so callers must not unbox it without checking for null.
   */
  Integer getSize();

  /**
   * Set exception reporter. Since Integration version 4.11 this is deprecated and use {@link #setErrorReporter(StepErrorReporter)}
   *
   * @param exceptionReporter the exception reporter
   */
  @Deprecated(since = "4.11", forRemoval = true)
  void setExceptionReporter(StepExceptionReporter exceptionReporter);

  /**
   * Set error reporter. From Integration version 4.11 {@link StepErrorReporter} replaces {@link StepExceptionReporter}
   *
   * @param errorReporter the error reporter
   */
  void setErrorReporter(StepErrorReporter errorReporter);
}
