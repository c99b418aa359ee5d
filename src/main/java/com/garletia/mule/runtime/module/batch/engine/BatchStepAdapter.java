/*
 * Lets the engine drive a step. onRecord processes one record within a block's transaction and
 * decides whether the engine counts and routes it now. finishIfCompleted tells when the step has
 * seen every record of an instance, and releaseResources runs when the instance is finished.
 */
package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import org.mule.runtime.api.exception.MuleException;

/**
 * The engine's view of a {@link BatchStep}.
 */
public interface BatchStepAdapter extends BatchStep {

  /**
   * Runs the step on {@code record}.
   *
   * @return the record, to be counted and routed to its next step, or {@code null} if the step keeps it for now
   */
  Record onRecord(Record record, BatchTransactionContext ctx) throws MuleException;

  /**
   * Finishes the step's work for {@code jobInstance} if every record of the instance has passed it.
   *
   * @return whether every record of the instance has passed the step
   */
  boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx);

  /**
   * Releases what the step holds for {@code jobInstance}.
   */
  void releaseResources(BatchJobInstanceAdapter jobInstance);

  /**
   * True for the step with no next step; records that pass it are counted but not routed any
   * further.
   */
  boolean isLast();

  /**
   * @return the step records go to after this one, or {@code null} for the last step
   */
  BatchStepAdapter getNextStep();
}
