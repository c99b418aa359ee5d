/*
 * Processes one block of records on a worker thread. Each record goes to the step named by its
 * current step id, the records that remain go to the engine for statistics and routing, and each
 * step touched is then checked for completion. shouldRollback is set true on entry and cleared
 * only after all of this succeeds. The finally block always passes it to
 * BatchUtils.completeWorkOnBlock, so a failure, interruption or out-of-memory error leaves the
 * block for rollback, while run itself does not rethrow.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Runnable} implementation for a job step invoked against a {@link BatchTransactionContext}.
 */
public class BatchRecordWork implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(BatchRecordWork.class);

  private final BatchEngine batchEngine;
  private final BatchJobAdapter job;
  private final BatchTransactionContext ctx;
  private final BatchProcessingListener listener;

  /**
   * Not final because each call to run resets it; only that call's finally block reads it.
   */
  private boolean shouldRollback;

  private final List<Record> block;

  public BatchRecordWork(BatchEngine batchEngine, BatchJobAdapter job,
                         BatchTransactionContext ctx, BatchProcessingListener listener,
                         List<Record> block) {
    // The block is checked here so the work can never hold a null block. An empty block is
    // accepted and ends early in run.
    if (block == null) {
      throw new IllegalArgumentException("Record block must not be null.");
    }

    this.batchEngine = batchEngine;
    this.job = job;
    this.ctx = ctx;
    this.listener = listener;
    this.block = block;
  }

  @Override
  public void run() {
    shouldRollback = true;

    try {
      if (block == null || block.isEmpty()) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("Stepping queue found empty for instance '%s' of job '%s'", ctx.getJobInstance().getId(),
                                     ctx.getJob().getName()));
        }
        // Returning still runs the finally block, with shouldRollback left true.
        return;
      }

      // The guard avoids asking the stepping queue for its size when this message will not be
      // logged.
      if (logger.isDebugEnabled()) {
        logger.debug(String
            .format("Just polled %d records from stepping queue of instance '%s' of job '%s'. %d blocks still remaining",
                    block.size(),
                    ctx.getJobInstance().getId(), ctx.getJob().getName(),
                    batchEngine.getBatchQueueManager().steppingQueue(ctx.getJobInstance()).size(ctx)));
      }
      ctx.setBlockSize(block.size());
      // Sized to the input, since at most every record survives.
      final List<Record> resultBlock = new ArrayList<>(block.size());

      // A set, so each step is checked once however many records reached it, e.g. five records on
      // step A and two on step B give two checks.
      Set<BatchStepAdapter> steps = new HashSet<>();
      for (Record record : block) {
        // Checked before each record. The thrown InterruptedException goes to the Throwable catch,
        // which logs it and leaves the block for rollback.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException();
        }
        BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
        steps.add(step);
        record = step.onRecord(record, ctx);
        // A null from onRecord drops that record from the block passed to routing.
        if (record != null) {
          resultBlock.add(record);
        }
      }

      // Routing runs before the completion checks, and the returned instance supplies the status
      // they read.
      BatchJobInstanceAdapter jobInstance = batchEngine.updateStatisticsAndRoute(ctx, resultBlock);

      for (BatchStepAdapter step : steps) {
        boolean completed = step.finishIfCompleted(jobInstance, ctx);

        if (completed) {
          // if this step is completed then we need to end its span
          ((DefaultBatchStep) step).endStepSpan();
        }

        // A step that did not complete while the instance has failed or is stopped also has its
        // span ended and its resources released.
        if (!completed && (jobInstance.getStatus().isFailure() || jobInstance.getStatus() == BatchJobInstanceStatus.STOPPED)) {
          ((DefaultBatchStep) step).endStepSpan();
          step.releaseResources(jobInstance);
        }
      }
      // Reached only when every record and step above succeeded, so the finally block completes
      // the block without rollback.
      shouldRollback = false;
    } catch (OutOfMemoryError e) {
      logger.error(String
          .format("Ran out of memory while processing instance of batch job '%s'. Increase heap memory or reduce job's thread count",
                  job.getName()),
                   e);
    } catch (Throwable t) {
      // Interruption is recognised either directly or as the immediate cause. It is logged without
      // the stack trace, unlike other failures.
      if (t instanceof InterruptedException || t.getCause() instanceof InterruptedException) {
        logger.error(String.format("Interruption while processing block '%s' for instance '%s' of batch job '%s'. "
            + "Records will be queued back", ctx.getId(), ctx.getJobInstance().getId(), job.getName()));
      } else {
        logger.error(String.format("Exception found while processing block '%s' for instance '%s' of batch job '%s'. "
            + "Records will be queued back", ctx.getId(), ctx.getJobInstance().getId(), job.getName()),
                     t);
      }
    } finally {
      BatchUtils.completeWorkOnBlock(block, shouldRollback, listener, ctx);
    }
  }

  @Override
  public String toString() {
    return "BatchRecordWork(" + job.getName() + ")";
  }
}
