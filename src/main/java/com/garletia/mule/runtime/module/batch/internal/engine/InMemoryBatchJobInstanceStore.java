/*
 * Holds job instances in a concurrent map keyed by instance id and serves lookups over it. Lookups
 * by id also check the owning job name. Listings filter the same map on each call, either by
 * owning job or by status. Every method reads or writes the one map, so an instance stays visible
 * until remove is called with its id.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.LOADING;
import static java.util.stream.Collectors.toList;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the job instances in memory, by id. What it hands out are the live instances the engine works on.
 */
public class InMemoryBatchJobInstanceStore implements BatchJobInstanceStore {

  /**
   * Storing a second instance with the same id replaces the first, because put overwrites by key.
   */
  private final Map<String, BatchJobInstanceAdapter> instances = new ConcurrentHashMap<>();

  @Override
  public void store(BatchJobInstanceAdapter jobInstance) {
    instances.put(jobInstance.getId(), jobInstance);
  }

  @Override
  public BatchJobInstanceAdapter getJobInstance(String jobName, String jobInstanceId) {
    BatchJobInstanceAdapter jobInstance = instances.get(jobInstanceId);
    // Returns null both when the id is unknown and when the id belongs to another job, so knowing
    // an id alone never reaches another job's instance.
    return jobInstance != null && jobInstance.getOwnerJobName().equals(jobName) ? jobInstance : null;
  }

  @Override
  public Iterator<BatchJobInstance> getJobInstances(String jobName) {
    // The iterator walks the live values view, so instances stored or removed during iteration may
    // or may not show up.
    return instances.values().stream()
        .filter(jobInstance -> jobInstance.getOwnerJobName().equals(jobName))
        .map(BatchJobInstance.class::cast)
        .iterator();
  }

  @Override
  public Collection<BatchJobInstance> getExecutingInstances() {
    // Both LOADING and EXECUTING count as executing; the returned list is a snapshot taken when
    // the method is called.
    return instances.values().stream()
        .filter(jobInstance -> jobInstance.getStatus() == LOADING || jobInstance.getStatus() == EXECUTING)
        .collect(toList());
  }

  @Override
  public void remove(BatchJobInstance jobInstance) {
    instances.remove(jobInstance.getId());
  }
}
