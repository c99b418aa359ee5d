/*
 * Writes a DefaultBatchJobResult with Kryo's default serializer and reads it back field by field
 * into the public constructor. The read order must match the layout the default serializer writes,
 * while the constructor takes the same values in a different order.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import static com.garletia.mule.runtime.module.batch.internal.kryo.KryoDeserializationUtils.readErrorOrException;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepResult;

import java.util.Map;

public class DefaultBatchJobResultSerializer extends Serializer<DefaultBatchJobResult> {

  @Override
  public void write(Kryo kryo, Output output, DefaultBatchJobResult defaultBatchJobResult) {
    kryo.getDefaultSerializer(DefaultBatchJobResult.class).write(kryo, output, defaultBatchJobResult);
  }

  @Override
  public DefaultBatchJobResult read(Kryo kryo, Input input, Class<DefaultBatchJobResult> type) {
    // The id may be null; readObjectOrNull reads it without a class tag.
    final String batchJobInstanceId = kryo.readObjectOrNull(input, String.class);
    // The step result map is read with its class tag and cast unchecked, so its entries are not
    // checked to be DefaultBatchStepResult.
    final Map<String, DefaultBatchStepResult> stepResultMap = (Map) kryo.readClassAndObject(input);
    final long failedRecordCount = input.readLong(false);
    // Each phase error slot is read by the shared helper at its own place between the counters, in
    // stream order.
    final BatchError inputPhaseError = readErrorOrException(kryo, input);
    final long loadedRecordCount = input.readLong(false);
    final BatchError loadingPhaseError = readErrorOrException(kryo, input);
    final BatchError onCompletePhaseError = readErrorOrException(kryo, input);
    final long processStartTime = input.readLong(false);
    final long processedRecordCount = input.readLong(false);
    final long successfulRecordCount = input.readLong(false);
    final long totalRecordCount = input.readLong(false);
    final long elapsedTimeInMillis = input.readLong(false);

    return new DefaultBatchJobResult(batchJobInstanceId, totalRecordCount, successfulRecordCount,
                                     failedRecordCount, loadedRecordCount, processedRecordCount, processStartTime,
                                     elapsedTimeInMillis, stepResultMap,
                                     inputPhaseError, loadingPhaseError,
                                     onCompletePhaseError);
  }
}
