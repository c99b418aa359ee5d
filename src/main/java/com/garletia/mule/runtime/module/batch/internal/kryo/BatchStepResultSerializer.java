/*
 * Serializes batch step results by writing through Kryo's default serializer for the runtime class
 * and reading that layout back by hand: a class-tagged error summary followed by three long
 * counters. The summary object is normalized to a BatchStepErrorSummary; an exception summary is
 * converted by counting its occurrences. The summary is then wrapped as immutable when the
 * requested type calls for it. The requested class also decides whether an
 * ImmutableBatchStepResult or a DefaultBatchStepResult is built.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepResult;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepResult;

import java.util.Map;

public class BatchStepResultSerializer extends Serializer<BatchStepResult> {

  @Override
  public void write(Kryo kryo, Output output, BatchStepResult batchStepResult) {
    kryo.getDefaultSerializer(batchStepResult.getClass()).write(kryo, output, batchStepResult);
  }

  @Override
  public BatchStepResult read(Kryo kryo, Input input, Class<BatchStepResult> type) {
    // The summary is read first with its class tag, so its concrete class comes from the stream
    // before it is normalized.
    BatchStepErrorSummary batchStepErrorSummary = getBatchStepErrorSummary(kryo.readClassAndObject(input), isImmutable(type));
    // The three counters are read in the order failed, processed, successful, which must match the
    // written layout. The constructors take the same values as processed, successful, failed.
    final long numberOfFailedRecords =
        input.readLong(false);
    final long numberOfProcessedRecords =
        input.readLong(false);
    final long numberOfSuccessfulRecords =
        input.readLong(false);

    // The privileged and internal immutable step result classes, and their subclasses, all come
    // back as the privileged ImmutableBatchStepResult.
    if (ImmutableBatchStepResult.class.isAssignableFrom(type)
        || com.garletia.mule.runtime.module.batch.internal.ImmutableBatchStepResult.class.isAssignableFrom(type)) {
      return new ImmutableBatchStepResult(numberOfProcessedRecords, numberOfSuccessfulRecords, numberOfFailedRecords,
                                          batchStepErrorSummary);
    } else {
      return new DefaultBatchStepResult(numberOfProcessedRecords, numberOfSuccessfulRecords, numberOfFailedRecords,
                                        batchStepErrorSummary);
    }
  }

  /**
   * Tests the reverse direction from the check in read: it is true when the requested class is
   * either immutable class or one of their supertypes.
   */
  private boolean isImmutable(Class<BatchStepResult> type) {
    return type.isAssignableFrom(ImmutableBatchStepResult.class)
        || type.isAssignableFrom(com.garletia.mule.runtime.module.batch.internal.ImmutableBatchStepResult.class);
  }

  private BatchStepErrorSummary getBatchStepErrorSummary(Object batchStepErrorSummaryObject, boolean isImmutable) {
    if (batchStepErrorSummaryObject instanceof BatchStepErrorSummary) {
      return (BatchStepErrorSummary) batchStepErrorSummaryObject;
    }

    if (batchStepErrorSummaryObject instanceof BatchStepExceptionSummary) {
      return convertExceptionSummaryToErrorSummary((BatchStepExceptionSummary) batchStepErrorSummaryObject, isImmutable);
    }

    //Default result
    DefaultBatchStepErrorSummary defaultBatchStepErrorSummary = new DefaultBatchStepErrorSummary();
    // Any other object, null included, gives an empty summary.
    return isImmutable ? new ImmutableBatchStepErrorSummary(defaultBatchStepErrorSummary) : defaultBatchStepErrorSummary;

  }

  private BatchStepErrorSummary convertExceptionSummaryToErrorSummary(BatchStepExceptionSummary exceptionSummary,
                                                                      boolean isImmutable) {
    DefaultBatchStepErrorSummary defaultBatchStepErrorSummary = new DefaultBatchStepErrorSummary();
    Map<Class<? extends Exception>, Long> exceptionsCount = exceptionSummary.getExceptionsCount();

    // Every exception class collapses into BATCH_ERROR_TYPE. For example, counts of 2 and 3 for
    // two exception classes give five account calls for that one type.
    if (exceptionsCount != null && !exceptionsCount.isEmpty()) {
      for (Map.Entry<Class<? extends Exception>, Long> exceptionLongEntry : exceptionsCount.entrySet()) {
        Long numberOfOccurrences = exceptionLongEntry.getValue();
        for (long i = 0; i < numberOfOccurrences; i++) {
          defaultBatchStepErrorSummary.account(BATCH_ERROR_TYPE);
        }
      }
    }
    return isImmutable ? new ImmutableBatchStepErrorSummary(defaultBatchStepErrorSummary) : defaultBatchStepErrorSummary;
  }
}
