package com.garletia.mule.runtime.module.batch.api.extension.record;

/**
 * A record that may have failed in some step.
 */
public interface RecordWithErrors {

  /**
   * @return whether the record failed in any step
   */
  boolean hasErrors();
}
