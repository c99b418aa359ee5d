package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Immutable implementation of {@link BatchJob}
 */
public final class ImmutableBatchJob implements BatchJob, Serializable {

  private static final long serialVersionUID = -5630147014411534L;

  private final String name;
  private final List<BatchStep> steps;
  private final int maxFailedRecords;

  /**
   * Creates an immutable version of a {@link Collection} of {@link BatchJob} isntances
   *
   * @param jobs a {@link Collection} of jobs
   * @return an immutable version of {@code jobs}, or an empty list if {@code jobs} is {@code null} or empty
   */
  public static List<BatchJob> forCollection(Collection<BatchJob> jobs) {
    // Null or empty input yields the shared Collections.emptyList(), which rejects changes. Any
    // other input returns a new ArrayList.
    if (jobs == null || jobs.isEmpty()) {
      return Collections.emptyList();
    }

    List<BatchJob> immutables = new ArrayList<>(jobs.size());
    for (BatchJob job : jobs) {
      immutables.add(new ImmutableBatchJob(job));
    }

    return immutables;
  }

  /**
   * Creates an immutable representation of a {@link BatchJob}
   *
   * @param job the job to make immutable
   */
  public ImmutableBatchJob(BatchJob job) {
    this.name = job.getName();
    this.maxFailedRecords = job.getMaxFailedRecords();

    // Steps are copied into ImmutableBatchStep, so later changes to the source job's list do not
    // show here. The job must return a non-null step list.
    final List<BatchStep> originalSteps = job.getSteps();
    this.steps = new ArrayList<>(originalSteps.size());
    for (BatchStep step : originalSteps) {
      this.steps.add(new ImmutableBatchStep(step));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<BatchStep> getSteps() {
    return steps;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxFailedRecords() {
    return maxFailedRecords;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode use only the name, so jobs with different steps or limits compare
    // equal.
    if (obj instanceof ImmutableBatchJob) {
      return name.equals(((ImmutableBatchJob) obj).getName());
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
