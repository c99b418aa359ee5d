/*
 * Drives each batch job instance through its states. DefaultBatchJob stores and loads an instance,
 * then calls execute, which marks it EXECUTING and hands it to the work manager. Processed records
 * come back through updateStatisticsAndRoute, which counts them, requeues them for their next step
 * and fails the instance once it passes its failure limit. finishExecution settles the final
 * status, runs the on complete processor, releases the steps' resources and disposes of the
 * queues. Stop, resume and cancel change the status under the same per-instance lock, and every
 * event is passed to global and per-job listeners through JobListeners.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_INSTANCE_STORE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_QUEUE_MANAGER;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.CANCELLED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_PROCESS_RECORDS;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.LOADING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.STOPPED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;
import com.garletia.mule.runtime.module.batch.internal.BatchJobResultAdapter;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.SteppingQueueBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchWorkManager;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.DefaultBatchWorkManager;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.DefaultBatchTransactionContextFactory;
import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The batch engine: runs the instances of the jobs registered with it and tells their listeners, global or of one job, what
 * happens to them. Changes to an instance are made under the instance's lock, taken from a {@link BatchLockFactory}.
 */
public class DefaultBatchEngine implements BatchEngine, BatchProcessingListenersOwner, Initialisable, Startable, Stoppable {

  private static final Logger logger = LoggerFactory.getLogger(DefaultBatchEngine.class);

  /**
   * Registered by BatchServicesConfigurator; also handed to loading buffers through
   * getBatchQueueManager.
   */
  @Inject
  @Named(BATCH_QUEUE_MANAGER)
  private BatchQueueManager batchQueueManager;

  @Inject
  @Named(BATCH_INSTANCE_STORE)
  private BatchJobInstanceStore jobInstanceStore;

  @Inject
  private SchedulerService schedulerService;

  @Inject
  private MuleContext muleContext;

  /**
   * Keyed by job name; registering a second job with the same name replaces the first.
   */
  private final Map<String, BatchJobAdapter> jobs = new ConcurrentHashMap<>();
  /**
   * Copy-on-write, so a notification iterates a snapshot while listeners are added or removed from
   * any thread.
   */
  private final List<BatchProcessingListener> globalListeners = new CopyOnWriteArrayList<>();
  /**
   * One list per registered job name, created in registerJob; a name missing here makes
   * listenersOf throw.
   */
  private final Map<String, List<BatchProcessingListener>> jobListeners = new ConcurrentHashMap<>();

  /**
   * This field and the four below are built in initialise and stay null until then, so the engine
   * must be initialised before start or any execution.
   */
  private ObjectSerializer serializer;
  private BatchLockFactory lockFactory;
  private BatchTransactionContextFactory transactionContextFactory;
  private BatchWorkManager workManager;
  private SteppingQueueBuffer steppingQueueBuffer;

  @Override
  public void initialise() throws InitialisationException {
    // Initialised right away, so it is ready before any record is serialized.
    serializer = new KryoObjectSerializer();
    initialiseIfNeeded(serializer, true, muleContext);
    lockFactory = new BatchLockFactory();
    lockFactory.initialise();
    // The factory gets this engine and the runtime's queue manager.
    transactionContextFactory = new DefaultBatchTransactionContextFactory(this, muleContext.getQueueManager());
    workManager = new DefaultBatchWorkManager(this, schedulerService,
                                              muleContext.getSchedulerBaseConfig().withName("batch-engine"));
    // records are marked failed by the steps, not by this buffer, which only routes them
    steppingQueueBuffer = new SteppingQueueBuffer(this, false);
  }

  @Override
  public void start() throws MuleException {
    workManager.start();
  }

  /**
   * Interrupts the running blocks, which go back to their queues, and rolls back the transactions still open.
   */
  @Override
  public void stop() throws MuleException {
    workManager.stop();
    // Counted before closing, because the warning reports how many transactions the rollback below
    // cuts off.
    if (transactionContextFactory.countOpenTransactions() > 0) {
      logger.warn("Rolling back {} open batch transactions", transactionContextFactory.countOpenTransactions());
    }
    // Comes after the work manager is stopped, so the rollback covers what its interrupted blocks
    // left open.
    transactionContextFactory.closeAndRollback();
  }

  @Override
  public void registerJob(BatchJobAdapter job) {
    jobs.put(job.getName(), job);
    // putIfAbsent keeps the listeners already added under the same job name.
    jobListeners.putIfAbsent(job.getName(), new CopyOnWriteArrayList<>());
  }

  @Override
  public Collection<BatchJob> getBatchJobs() {
    return new ArrayList<>(jobs.values());
  }

  @Override
  public BatchJobAdapter getJob(String jobName) {
    BatchJobAdapter job = jobs.get(jobName);
    if (job == null) {
      throw new IllegalArgumentException(String.format("No batch job named '%s'", jobName));
    }
    return job;
  }

  @Override
  public BatchQueueManager getBatchQueueManager() {
    return batchQueueManager;
  }

  @Override
  public BatchTransactionContextFactory getTransactionContextFactory() {
    return transactionContextFactory;
  }

  @Override
  public ObjectSerializer getSerializer() {
    return serializer;
  }

  @Override
  public BatchProcessingListener getListener(BatchJob job) {
    // A light view created per call; it reads the listener lists when each event fires, so
    // listeners added later are still reached.
    return new JobListeners(job.getName());
  }

  @Override
  public void addBatchProcessingListener(BatchProcessingListener listener) {
    globalListeners.add(listener);
  }

  @Override
  public void addBatchProcessingListener(BatchJob batchJob, BatchProcessingListener listener) {
    // Throws IllegalArgumentException, through listenersOf, for a job never registered.
    listenersOf(batchJob).add(listener);
  }

  @Override
  public boolean removeBatchProcessingListener(BatchJob batchJob, BatchProcessingListener listener) {
    return listenersOf(batchJob).remove(listener);
  }

  @Override
  public boolean removeBatchProcessingListener(BatchProcessingListener listener) {
    return globalListeners.remove(listener);
  }

  private List<BatchProcessingListener> listenersOf(BatchJob batchJob) {
    List<BatchProcessingListener> listeners = jobListeners.get(batchJob.getName());
    if (listeners == null) {
      throw new IllegalArgumentException(String.format("Batch job '%s' does not exist", batchJob.getName()));
    }
    return listeners;
  }

  @Override
  public void changeStatus(BatchJobInstanceAdapter jobInstance, BatchJobInstanceStatus status) {
    // Takes no lock itself. The engine's own callers hold the instance's lock, while
    // DefaultBatchJob.process calls it unlocked around loading. Listeners hear of the new status
    // synchronously, on the caller's thread.
    jobInstance.setStatus(status);
    getListener(getJob(jobInstance.getOwnerJobName())).onJobInstanceStateChange(jobInstance);
  }

  /**
   * The listeners hear of it before its work is scheduled. An instance cancelled while it was loading is finished instead,
   * discarding what it queued.
   */
  @Override
  public void execute(BatchJobInstanceAdapter jobInstance) {
    Lock lock = lockFactory.createLock(jobInstance.getId());
    lock.lock();
    try {
      // Example: an instance cancelled during loading arrives here as CANCELLED and is not
      // scheduled; any other status is moved to EXECUTING.
      if (jobInstance.getStatus() != CANCELLED) {
        changeStatus(jobInstance, EXECUTING);
        getListener(getJob(jobInstance.getOwnerJobName())).onExecutableStateTransition(jobInstance);
        workManager.executable(jobInstance);
        return;
      }
    } finally {
      lock.unlock();
    }
    // Called after the lock is released, since finishExecution takes the lock itself; false keeps
    // the on complete processor from running for a cancelled instance.
    finishExecution(jobInstance, false);
  }

  /**
   * Records of a step other than the last go to the stepping queue, marked for the next step, and the transaction of
   * {@code ctx} is committed with them. Once more records failed than the job tolerates, the instance fails.
   */
  @Override
  public BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext ctx, List<Record> records) {
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    BatchJobAdapter job = ctx.getJob();
    // Counting, routing and the failure check run under one lock, so stop and cancel see the
    // result and the status agree.
    withLock(jobInstance, () -> {
      ((BatchJobResultAdapter) jobInstance.getResult()).updateFor(job, records);
      for (Record record : records) {
        // An unknown step id throws here, which abandons the rest of the block; the lock is still
        // released.
        BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
        // Example: with steps A and B, a record from A is set to B and buffered; one from B is
        // only counted, since B is last.
        if (!step.isLast()) {
          record.setCurrentStepId(step.getNextStep().getName());
          steppingQueueBuffer.add(jobInstance, ctx, record);
        }
      }
      steppingQueueBuffer.flush(jobInstance);

      // Example: with a limit of 3, a fourth failed record turns the instance to
      // FAILED_PROCESS_RECORDS. The EXECUTING check makes this happen once and never overrides
      // STOPPED or CANCELLED; a limit of -1 skips the check.
      if (job.getMaxFailedRecords() >= 0 && jobInstance.getResult().getFailedRecords() > job.getMaxFailedRecords()
          && jobInstance.getStatus() == EXECUTING) {
        changeStatus(jobInstance, FAILED_PROCESS_RECORDS);
      }
    });
    return jobInstance;
  }

  /**
   * Does nothing when called with {@code executeOnComplete} for an instance stopped or cancelled since its terminator was
   * scheduled: resume or cancel ends it then.
   */
  @Override
  public void finishExecution(BatchJobInstanceAdapter jobInstance, boolean executeOnComplete) {
    // Looked up before locking, so an unknown job fails before anything changes.
    BatchJobAdapter job = getJob(jobInstance.getOwnerJobName());
    Lock lock = lockFactory.createLock(jobInstance.getId());
    lock.lock();
    try {
      BatchJobInstanceStatus status = jobInstance.getStatus();
      if (executeOnComplete && (status == STOPPED || status == CANCELLED)) {
        return;
      }
      // a cancelled instance's clock was stopped when it was cancelled
      if (status != CANCELLED) {
        ((BatchJobResultAdapter) jobInstance.getResult()).stopClock();
      }
      // Only EXECUTING becomes SUCCESSFUL; failed and cancelled statuses stay as they are.
      if (status == EXECUTING) {
        changeStatus(jobInstance, SUCCESSFUL);
      }
      if (executeOnComplete) {
        // Runs under the lock, so the on complete processor ends before any stop or cancel of this
        // instance is handled.
        job.executeOnComplete(jobInstance);
      }
      // Every step releases its resources before the queues are disposed; DefaultBatchStep frees
      // its aggregator only for failed or cancelled instances.
      for (BatchStep step : job.getSteps()) {
        ((BatchStepAdapter) step).releaseResources(jobInstance);
      }
      batchQueueManager.disposeQueues(jobInstance);
    } finally {
      lock.unlock();
    }
    // Not reached when the early return above is taken, so an instance left for resume or cancel
    // is not reported as finished.
    getListener(job).onJobFinished(jobInstance);
  }

  /**
   * Does nothing unless {@code jobInstance} is executing. Returns once its running block, if any, has ended.
   */
  @Override
  public void stopResumableExecution(BatchJobInstanceAdapter jobInstance) {
    Lock lock = lockFactory.createLock(jobInstance.getId());
    lock.lock();
    try {
      if (jobInstance.getStatus() != EXECUTING) {
        return;
      }
      ((BatchJobResultAdapter) jobInstance.getResult()).stopClock();
      changeStatus(jobInstance, STOPPED);
    } finally {
      lock.unlock();
    }
    // Waits outside the lock, since a running block still needs the lock in
    // updateStatisticsAndRoute to finish.
    workManager.awaitStop(jobInstance);
    // Listeners hear of the stop only once no block of the instance is running.
    getListener(getJob(jobInstance.getOwnerJobName())).onJobStopped(jobInstance);
  }

  /**
   * Does nothing unless {@code jobInstance} is stopped. The lock is held until it executes, so that a cancel can't come in
   * between.
   */
  @Override
  public void resumeExecution(BatchJobInstanceAdapter jobInstance) {
    withLock(jobInstance, () -> {
      // Example: resuming an EXECUTING or CANCELLED instance does nothing.
      if (jobInstance.getStatus() == STOPPED) {
        ((BatchJobResultAdapter) jobInstance.getResult()).startClock();
        // execute moves it back to EXECUTING, tells the listeners and schedules its work.
        execute(jobInstance);
      }
    });
  }

  /**
   * Does nothing unless {@code jobInstance} is loading, executing or stopped. Returns once it is finished, but for a loading
   * instance, which stops reading its input and is finished once its loading ends.
   */
  @Override
  public void cancel(BatchJobInstanceAdapter jobInstance) {
    Lock lock = lockFactory.createLock(jobInstance.getId());
    lock.lock();
    // Read under the lock, then used after the lock is released to choose how cancel ends.
    BatchJobInstanceStatus status = jobInstance.getStatus();
    try {
      // Finished, failed or already cancelled instances are left alone.
      if (status != LOADING && status != EXECUTING && status != STOPPED) {
        return;
      }
      // a stopped instance's clock was stopped already
      if (status != STOPPED) {
        ((BatchJobResultAdapter) jobInstance.getResult()).stopClock();
      }
      changeStatus(jobInstance, CANCELLED);
    } finally {
      lock.unlock();
    }
    // execute finishes a loading instance once DefaultBatchJob's load sees CANCELLED and stops
    // reading.
    if (status == LOADING) {
      return;
    }
    // Waits for the running block outside the lock, then finishes without running the on complete
    // processor.
    workManager.awaitStop(jobInstance);
    finishExecution(jobInstance, false);
  }

  @Override
  public void cancelAllRunningInstance() {
    // The store yields loading and executing instances, so stopped ones are not cancelled here.
    // Each cancel returns once its instance is finished, except for loading ones.
    for (BatchJobInstance jobInstance : jobInstanceStore.getExecutingInstances()) {
      cancel((BatchJobInstanceAdapter) jobInstance);
    }
  }

  /**
   * Gets the lock for the instance's id from the factory on each call and always unlocks, even
   * when the action throws.
   */
  private void withLock(BatchJobInstanceAdapter jobInstance, Runnable action) {
    Lock lock = lockFactory.createLock(jobInstance.getId());
    lock.lock();
    try {
      action.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Hands each event to the global listeners and to those of one job, as they are when the event happens.
   */
  private final class JobListeners implements BatchProcessingListener {

    private final String jobName;

    private JobListeners(String jobName) {
      this.jobName = jobName;
    }

    private void notify(Consumer<BatchProcessingListener> event) {
      // Global listeners are called first, then the job's; a job never registered reaches only the
      // global ones.
      globalListeners.forEach(event);
      jobListeners.getOrDefault(jobName, Collections.emptyList()).forEach(event);
    }

    @Override
    public void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records) {
      notify(listener -> listener.onSteppingQueueDispatch(jobInstance, records));
    }

    @Override
    public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance) {
      notify(listener -> listener.onJobInstanceStateChange(jobInstance));
    }

    @Override
    public void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance) {
      notify(listener -> listener.onExecutableStateTransition(jobInstance));
    }

    @Override
    public void onJobStopped(BatchJobInstanceAdapter jobInstance) {
      notify(listener -> listener.onJobStopped(jobInstance));
    }

    @Override
    public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
      notify(listener -> listener.onJobFinished(jobInstance));
    }
  }
}
