package com.garletia.mule.runtime.module.batch.api;

import org.mule.api.annotation.NoImplement;

/**
 * Defines the step of a Batch job.
 *
 * {@see BatchJob}
 *
 * May not be restarted twice on the same batch instance id. A second retry may be done by changing the batch instance id.
 */
@NoImplement
public interface BatchStep {

  /**
   * Returns the name of this step.
   *
   * @return the step's name
   */
  String getName();

}
