package com.garletia.mule.runtime.module.batch.api;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.Collection;
import java.util.Iterator;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.exception.MuleException;

/**
 * Main entry point for managing batch jobs
 */
@NoImplement
public interface BatchManager {

  /**
   * Provides the collection of batchs that are available to be executed.
   *
   * @return a {@link Collection} of {@link BatchJob} instances.
   */
  Collection<BatchJob> getBatchJobs();

  /**
   * Obtains an {@link BatchJobInstance} given its id
   *
   * @param jobId the job instance's id being defined in the batch module configuration
   * @param instanceId the job instance's id.
   * @return a {@link BatchJobInstance} instance for the job instance with that id or {@code null} if no such instance exists.
   * @throws MuleException if exception occurs while trying to locate the instance
   */
  BatchJobInstance getJobInstance(String jobId, String instanceId) throws MuleException;

  /**
   * Returns all the available instances of a given job
   *
   * @param jobId the job id being defined in the batch module configuration
   * @return an {@link Iterator} of {@link BatchJobInstance} instances for the given {@code jobId}
   */
  Iterator<BatchJobInstance> getJobInstances(String jobId);

  /**
   * Returns an {@link Iterator} with the running instances of all jobs
   * 
   * @return {@link Iterator} of {@link BatchJobInstance}s.
   */
  Iterator<BatchJobInstance> getExecutingInstances() throws Exception;

  /**
   * Stops a given running job.
   *
   * @param jobId the job id being defined in the batch module configuration
   * @param instanceId The batch job's id.
   * @throws MuleException if any error occurs during stopping.
   */
  void stop(final String jobId, final String instanceId) throws MuleException;

  /**
   * Resumes a given batch job.
   *
   * @param jobId the job id being defined in the batch module configuration
   * @param instanceId the job instance's id.
   * @throws MuleException if any error occurs during resuming.
   */
  void resume(final String jobId, final String instanceId) throws MuleException;

  /**
   * Cancels an individual running instance of a given batch job.. When an instance is canceled, their records will be discarded
   * and the instance's execution state will change to canceled as soon as possible relative to the cause of that cancelation. An
   * instance's phase and {@code records} related metrics will always be the same as those from the eventual time of the
   * instance's cancelation except the {@code totalRecords} ones.
   *
   * @throws MuleException if any error occurs during canceling.
   *
   * @param jobId the job id being defined in the batch module configuration
   * @param instanceId the job instance's id.
   */
  void cancel(final String jobId, final String instanceId) throws MuleException;

  /**
   * Will stop all currently running jobs, each thread executing a job will close the current transaction and stop any action on
   * its input stream. Since this is done asynchronously it is possible that some jobs will commit a few elements more before
   * being actually closed.
   * <p>
   * This is expected to be called only during application shutdown to kill and terminate all possible running jobs so locks held
   * are released and calls to the next stores are canceled.
   *
   * @throws MuleException if any error occurs during shutdown.
   */
  void cancelAllRunningInstances() throws MuleException;

  /**
   * Deletes one instance of one job. Like stop, resume and cancel, it is addressed by the job id
   * from the module configuration together with the instance id, and reports failures as
   * MuleException.
   */
  void delete(final String jobId, final String instanceId) throws MuleException;
}
