/*
 * Management entry point that looks up batch job instances in the injected instance store and
 * passes control actions to the injected batch engine. Read operations return
 * ImmutableBatchJobInstance wrappers, either singly or through a wrapping iterator. Stop, resume,
 * cancel and delete resolve the instance first and throw IllegalArgumentException when it is
 * missing, while getJobInstance returns null instead.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_INSTANCE_STORE;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.Iterator;

import org.mule.runtime.api.exception.MuleException;

public class DefaultBatchManager implements BatchManager {

  /**
   * Injected by name, and neither field has a setter, so the container must populate both before
   * any method is called.
   */
  @Inject
  @Named(BATCH_INSTANCE_STORE)
  private BatchJobInstanceStore jobInstanceStore;

  @Inject
  @Named(BATCH_ENGINE)
  private BatchEngine batchEngine;

  @Override
  public Collection<BatchJob> getBatchJobs() {
    return ImmutableBatchJob.forCollection(batchEngine.getBatchJobs());
  }

  @Override
  public BatchJobInstance getJobInstance(String jobName, String jobInstanceId) throws MuleException {
    BatchJobInstance jobInstance = fetchJobInstance(jobName, jobInstanceId, false);
    // An unknown id gives null rather than an exception because this lookup runs with
    // throwsException set to false.
    return jobInstance != null ? new ImmutableBatchJobInstance(jobInstance) : null;
  }

  @Override
  public Iterator<BatchJobInstance> getJobInstances(String jobName) {
    // Elements are wrapped one at a time as the caller iterates, not all up front.
    return new ImmutableBatchJobInstanceIterator(getJobInstanceStore().getJobInstances(jobName));
  }

  @Override
  public Iterator<BatchJobInstance> getExecutingInstances() throws Exception {
    return new ImmutableBatchJobInstanceIterator(getJobInstanceStore().getExecutingInstances().iterator());
  }

  @Override
  public void stop(String jobName, String jobInstanceId) throws MuleException {
    BatchJobInstanceAdapter jobInstance = fetchJobInstance(jobName, jobInstanceId);
    getBatchEngine().stopResumableExecution(jobInstance);
  }

  @Override
  public void resume(String jobName, String jobInstanceId) throws MuleException {
    BatchJobInstanceAdapter jobInstance = fetchJobInstance(jobName, jobInstanceId);
    getBatchEngine().resumeExecution(jobInstance);
  }

  @Override
  public void cancel(String jobName, String jobInstanceId) throws MuleException {
    BatchJobInstanceAdapter jobInstance = fetchJobInstance(jobName, jobInstanceId);
    getBatchEngine().cancel(jobInstance);
  }

  @Override
  public void cancelAllRunningInstances() throws MuleException {
    // Delegates entirely to the engine without consulting the instance store.
    getBatchEngine().cancelAllRunningInstance();
  }

  @Override
  public void delete(String jobName, String jobInstanceId) throws MuleException {
    // Fetching first means deleting an unknown id fails with IllegalArgumentException before the
    // store is touched.
    BatchJobInstance jobInstance = fetchJobInstance(jobName, jobInstanceId);

    getJobInstanceStore().remove(jobInstance);
  }

  private BatchJobInstanceAdapter fetchJobInstance(String jobName, String jobInstanceId) {
    return fetchJobInstance(jobName, jobInstanceId, true);
  }

  /**
   * Shared lookup for every operation; throwsException decides whether a missing instance yields
   * null or IllegalArgumentException.
   */
  private BatchJobInstanceAdapter fetchJobInstance(String jobName, String jobInstanceId, boolean throwsException) {
    BatchJobInstanceAdapter jobInstance = getJobInstanceStore().getJobInstance(jobName, jobInstanceId);
    if (jobInstance == null && throwsException) {
      throw new IllegalArgumentException(String.format("Could not find a BatchJobInstance with id %s for job %s", jobInstanceId,
                                                       jobName));
    }
    return jobInstance;
  }

  private BatchEngine getBatchEngine() {
    return batchEngine;
  }

  private BatchJobInstanceStore getJobInstanceStore() {
    return jobInstanceStore;
  }

  /**
   * A non-static inner class, so each iterator keeps a reference to its enclosing manager.
   */
  private class ImmutableBatchJobInstanceIterator implements Iterator<BatchJobInstance> {

    private final Iterator<BatchJobInstance> decoratee;

    private ImmutableBatchJobInstanceIterator(Iterator<BatchJobInstance> decoratee) {
      this.decoratee = decoratee;
    }

    @Override
    public boolean hasNext() {
      return decoratee.hasNext();
    }

    @Override
    public BatchJobInstance next() {
      // Wraps each element at the moment it is retrieved.
      return new ImmutableBatchJobInstance(decoratee.next());
    }

    @Override
    public void remove() {
      // Passed straight to the store's iterator, so whether removal works depends on that
      // iterator.
      decoratee.remove();
    }
  }
}
