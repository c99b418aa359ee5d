/*
 * Drives one polling loop per job instance on the host's IO scheduler. executable registers the
 * instance id and schedules pollNextBlock. A non-empty block goes to scheduleRecordWork, whose
 * finally schedules the next poll, so each instance has at most one block in flight.
 * activeInstances is read and changed under this object's monitor, and deactivate and stop call
 * notifyAll so that awaitStop waiters wake. start must run first, since the scheduler is null
 * until then.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the blocks of each executable job instance one after the other: takes a block from the instance's stepping queue in a
 * new transaction context, runs it as a {@link BatchRecordWork}, then takes the next one. Once the instance is no longer
 * executing, or all its records passed the last step, it stops taking blocks; an instance that completed or failed is then
 * finished by a {@link BatchJobInstanceTerminatorWork}.
 */
public class DefaultBatchWorkManager implements BatchWorkManager {

  private static final Logger logger = LoggerFactory.getLogger(DefaultBatchWorkManager.class);

  private final BatchEngine batchEngine;
  private final SchedulerService schedulerService;
  private final SchedulerConfig schedulerConfig;
  private Scheduler scheduler;
  /**
   * Ids of the instances whose blocks are being taken. Guarded by this.
   */
  private final Set<String> activeInstances = new HashSet<>();

  public DefaultBatchWorkManager(BatchEngine batchEngine, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    this.batchEngine = batchEngine;
    this.schedulerService = schedulerService;
    this.schedulerConfig = schedulerConfig;
  }

  @Override
  public void start() {
    scheduler = schedulerService.ioScheduler(schedulerConfig);
  }

  /**
   * Interrupts the running works, whose blocks go back into their queues, and forgets the active instances.
   */
  @Override
  public synchronized void stop() {
    scheduler.stop();
    activeInstances.clear();
    notifyAll();
  }

  /**
   * Starts taking the blocks of {@code jobInstance}, unless they are being taken already.
   */
  @Override
  public synchronized void executable(BatchJobInstance jobInstance) {
    // Set.add returns false for an id already active, so a repeated call doesn't start a second
    // loop for the same instance.
    if (activeInstances.add(jobInstance.getId())) {
      scheduleManagementWork(() -> pollNextBlock((BatchJobInstanceAdapter) jobInstance));
    }
  }

  /**
   * Once {@code work} ends, the next block of its instance is taken. An interruption meant for the work is cleared first, so
   * that it does not reach what the thread runs next.
   */
  @Override
  public void scheduleRecordWork(BatchTransactionContext ctx, Runnable work) throws RejectedExecutionException {
    scheduler.execute(() -> {
      try {
        work.run();
      } finally {
        Thread.interrupted();
        // Runs even when the work throws, so the loop goes on.
        pollNextBlock(ctx.getJobInstance());
      }
    });
  }

  @Override
  public void scheduleManagementWork(Runnable work) {
    scheduler.execute(work);
  }

  /**
   * Waits until the blocks of {@code jobInstance} are no longer taken and its running work, if any, has ended.
   */
  @Override
  public synchronized void awaitStop(BatchJobInstanceAdapter jobInstance) {
    try {
      // Rechecked after each wake, since notifyAll also comes for other instances and wait can
      // wake spuriously.
      while (activeInstances.contains(jobInstance.getId())) {
        wait();
      }
    } catch (InterruptedException e) {
      // Returns with the flag set again, without the instance being known to have stopped.
      Thread.currentThread().interrupt();
    }
  }

  private void pollNextBlock(BatchJobInstanceAdapter jobInstance) {
    BatchTransactionContext ctx = null;
    try {
      BatchJobInstanceStatus status = jobInstance.getStatus();
      // For instance, 1000 records with 1000 processed gives true, and an instance of 0 records is
      // done at once.
      boolean allProcessed = jobInstance.getResult().getProcessedRecords() >= jobInstance.getRecordCount();
      if (status != EXECUTING || allProcessed) {
        deactivate(jobInstance);
        // A failed status, or a still executing one whose records are all processed, gets the
        // terminator. Any other status only stops the loop.
        if (status.isFailure() || status == EXECUTING) {
          scheduleManagementWork(new BatchJobInstanceTerminatorWork(batchEngine, jobInstance));
        }
        return;
      }

      ctx = batchEngine.getTransactionContextFactory().createTransactionContext(jobInstance);
      // A new context and transaction for each block, begun before the poll so that the records
      // taken belong to it.
      ctx.beginTransaction();
      List<Record> block = batchEngine.getBatchQueueManager().steppingQueue(jobInstance).poll(ctx, ctx.getBlockSize());
      if (block.isEmpty()) {
        // Nothing was taken: the rollback ends the empty transaction and the poll is rescheduled,
        // with the wait inside the queue's poll pacing the loop.
        ctx.rollback();
        scheduleManagementWork(() -> pollNextBlock(jobInstance));
      } else {
        // The context stays open here, and the record work owns it from now on. A rejected
        // execution lands in the catch below.
        scheduleRecordWork(ctx, new BatchRecordWork(batchEngine, ctx.getJob(), ctx, batchEngine.getListener(ctx.getJob()),
                                                     block));
      }
    } catch (Exception e) {
      logger.error(String.format("Could not take the next block of instance '%s' of batch job '%s'", jobInstance.getId(),
                                 jobInstance.getOwnerJobName()),
                   e);
      // ctx is null when the failure came before it was created. The instance is deactivated and
      // is not polled again until executable is called for it.
      rollbackQuietly(ctx);
      deactivate(jobInstance);
    }
  }

  private void rollbackQuietly(BatchTransactionContext ctx) {
    if (ctx != null) {
      try {
        ctx.rollback();
      } catch (Exception e) {
        logger.warn("Could not roll back batch transaction '{}'", ctx.getId(), e);
      }
    }
  }

  private synchronized void deactivate(BatchJobInstanceAdapter jobInstance) {
    activeInstances.remove(jobInstance.getId());
    notifyAll();
  }
}
