/*
 * Indexes job instances by job name and instance id, so that the engine can look them up, list the
 * instances of one job, and find those still loading or executing in order to cancel them.
 */
package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.Collection;
import java.util.Iterator;

/**
 * Keeps the instances of every batch job.
 */
public interface BatchJobInstanceStore {

  void store(BatchJobInstanceAdapter jobInstance);

  /**
   * @return the instance with the given id of the given job, or {@code null} if there is none
   */
  BatchJobInstanceAdapter getJobInstance(String jobName, String jobInstanceId);

  Iterator<BatchJobInstance> getJobInstances(String jobName);

  /**
   * @return the instances that are loading or executing
   */
  Collection<BatchJobInstance> getExecutingInstances();

  void remove(BatchJobInstance jobInstance);
}
