/*
 * Static helpers for the batch engine. Two of them end transactions on a BatchTransactionContext,
 * one by committing and reopening, one by committing or rolling back a block. One resolves an
 * exception to a BatchError, and two render a stack trace with every exception message removed, so
 * that traces of the same failure compare equal.
 */
package com.garletia.mule.runtime.module.batch.util;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;
import com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError;
import com.garletia.mule.runtime.module.batch.internal.exception.ErrorWrapperException;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the batch engine's parts.
 */
public final class BatchUtils {

  private static final Logger logger = LoggerFactory.getLogger(BatchUtils.class);

  /**
   * The head line of a trace or of one of its causes: an optional "Caused by: " or "Suppressed: ", the exception's class
   * name, then the message.
   */
  private static final Pattern MESSAGE_OF_HEAD_LINE = Pattern.compile("^(\\s*(?:Caused by: |Suppressed: )?[\\w$.]+)(:.*)$");

  private BatchUtils() {}

  /**
   * Commits the current transaction of {@code ctx} and starts a new one on it.
   */
  public static void commit(BatchTransactionContext ctx) {
    try {
      ctx.commit();
      ctx.beginTransaction();
    } catch (ResourceManagerException e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Ends the transaction a block was taken in: commits it, or rolls it back, which puts the block back into its queue, and
   * tells {@code listener} that the block was queued again.
   */
  public static void completeWorkOnBlock(List<Record> block, boolean shouldRollback, BatchProcessingListener listener,
                                         BatchTransactionContext ctx) {
    // The listener is told about the re-queued block only after the rollback has succeeded. A
    // failure in either commit or rollback is logged and not rethrown, so the caller always
    // returns normally.
    try {
      if (shouldRollback) {
        ctx.rollback();
        listener.onSteppingQueueDispatch(ctx.getJobInstance(), block);
      } else {
        ctx.commit();
      }
    } catch (ResourceManagerException e) {
      logger.error(format("Could not %s the transaction of block '%s' for instance '%s' of batch job '%s'",
                          shouldRollback ? "roll back" : "commit", ctx.getId(), ctx.getJobInstance().getId(),
                          ctx.getJob().getName()),
                   e);
    }
  }

  /**
   * @return the {@link BatchError} for {@code exception}: the one it wraps, the error of a failed event, or else a batch
   *         error built from the exception
   */
  public static BatchError extractError(Exception exception) {
    // The checks run from most to least specific. A wrapped error is returned as it is, a
    // MessagingException keeps the error of its failed event, and any other exception becomes a
    // new error of the batch error type.
    if (exception instanceof ErrorWrapperException) {
      return ((ErrorWrapperException) exception).getError();
    }
    if (exception instanceof MessagingException) {
      return DefaultBatchError.fromMessagingException((MessagingException) exception);
    }
    return DefaultBatchError.fromError(ErrorBuilder.builder(exception).errorType(BatchErrorTypes.BATCH_ERROR_TYPE).build());
  }

  /**
   * @return the stack trace of {@code exception} and its causes, without their messages
   */
  public static String getFullStackTraceWithoutMessages(Exception exception) {
    // ExceptionUtils.getStackTrace renders the exception as printStackTrace would, causes
    // included, before the messages are removed.
    return getFullStackTraceWithoutMessages(ExceptionUtils.getStackTrace(exception));
  }

  /**
   * Leaves out the message of each exception in {@code stackTrace}, so two traces of the same failure with different
   * messages become equal.
   *
   * @param stackTrace a stack trace as {@link Throwable#printStackTrace()} writes it
   */
  public static String getFullStackTraceWithoutMessages(String stackTrace) {
    StringBuilder result = new StringBuilder();
    // Splitting on \R accepts \n, \r\n and \r. Every line is written back with the platform
    // separator, the last one included, and trailing empty lines are dropped by split. For
    // example, "X: a\n\tat f()" becomes "X" and "\tat f()", each followed by a separator.
    for (String line : stackTrace.split("\\R")) {
      result.append(MESSAGE_OF_HEAD_LINE.matcher(line).replaceFirst("$1")).append(System.lineSeparator());
    }
    return result.toString();
  }
}
