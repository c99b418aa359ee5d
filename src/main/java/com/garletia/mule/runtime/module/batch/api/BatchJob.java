package com.garletia.mule.runtime.module.batch.api;

import java.util.List;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.meta.NamedObject;

/**
 * Defines a batch job which can be configured to be executed.
 *
 * A {@link BatchJob} is composed by one or many {@link #getSteps()} associated to a batch module.
 */
@NoImplement
public interface BatchJob extends NamedObject {

  /**
   * Defines the {@link BatchStep steps} that would process the records in the list of instructions order when being executed.
   *
   * @return a {@link List} of {@link BatchStep}. Might be an empty list for dynamically configured jobs but never {@code null}.
   */
  List<BatchStep> getSteps();

  /**
   * Returns the maximum number of failed records this job can tolerate before being stopped, -1 implies that there is no maximum
   * limit.
   *
   * @return the maximum amount of failures the job can tolerate.
   */
  int getMaxFailedRecords();

}
