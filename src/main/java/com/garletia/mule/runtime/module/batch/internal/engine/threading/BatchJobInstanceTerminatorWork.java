/*
 * Runnable that finishes execution of one batch job instance on whichever thread runs it, calling
 * the engine's finishExecution with true. A MuleException from finishing is logged with the
 * instance id and job name and not rethrown, so the running thread never sees it. Unchecked
 * exceptions are not caught and do propagate.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import org.mule.runtime.api.exception.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchJobInstanceTerminatorWork implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(BatchJobInstanceTerminatorWork.class);

  private final BatchEngine batchEngine;
  private final BatchJobInstanceAdapter jobInstance;

  public BatchJobInstanceTerminatorWork(BatchEngine batchEngine, BatchJobInstanceAdapter jobInstance) {
    this.batchEngine = batchEngine;
    this.jobInstance = jobInstance;
  }

  @Override
  public void run() {
    try {
      batchEngine.finishExecution(jobInstance, true);
    } catch (MuleException e) {
      logger.error(String.format("Could not finished execution of instance '%s' of batch job '%s'.", jobInstance.getId(),
                                 jobInstance.getOwnerJobName()),
                   e);
    }
  }

}
