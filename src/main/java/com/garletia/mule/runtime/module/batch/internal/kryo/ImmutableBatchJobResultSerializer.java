/*
 * Writes either immutable job result class through Kryo's default serializer for its runtime class
 * and reads the layout back by hand. Whatever class is requested, read always builds the
 * privileged ImmutableBatchJobResult, so an internal instance comes back as the privileged one.
 * Fields are read in stream order, which must match what the default serializer writes, and are
 * then passed to the constructor in its own order.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import static com.garletia.mule.runtime.module.batch.internal.kryo.KryoDeserializationUtils.readErrorOrException;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult;

import java.util.Map;

public class ImmutableBatchJobResultSerializer extends Serializer<BatchJobResult> {

  @Override
  public void write(Kryo kryo, Output output, BatchJobResult immutableBatchJobResult) {
    kryo.getDefaultSerializer(immutableBatchJobResult.getClass()).write(kryo, output, immutableBatchJobResult);
  }

  @Override
  public ImmutableBatchJobResult read(Kryo kryo, Input input, Class<BatchJobResult> type) {
    // The instance id may be null and is read without a class tag.
    final String batchJobInstanceId = kryo.readObjectOrNull(input, String.class);

    final long elapsedTimeInMillis = input.readLong(false);
    // The three phase flags are taken as stored, not derived from whether the matching phase error
    // is present.
    final boolean finishedWithErrorsOnCompletePhase = input.readBoolean();
    final boolean finishedWithErrorsOnInputPhase = input.readBoolean();
    final boolean finishedWithErrorsOnLoadingPhase = input.readBoolean();
    final long numberOfFailedRecords = input.readLong(false);
    final BatchError inputPhaseError = readErrorOrException(kryo, input);
    final long numberOfLoadedRecords = input.readLong(false);
    final BatchError loadingPhaseError = readErrorOrException(kryo, input);
    final BatchError onCompletePhaseError = readErrorOrException(kryo, input);
    final long numberOfProcessedRecords = input.readLong(false);
    // Step results are read with their class tag and cast unchecked, so the value types are not
    // checked here.
    final Map<String, BatchStepResult> stepResults = (Map) kryo.readClassAndObject(input);
    final long numberOfSuccessfulRecords = input.readLong(false);
    final long totalRecords = input.readLong(false);

    return new ImmutableBatchJobResult(batchJobInstanceId,
                                       elapsedTimeInMillis,
                                       numberOfSuccessfulRecords,
                                       numberOfFailedRecords,
                                       totalRecords,
                                       numberOfLoadedRecords,
                                       numberOfProcessedRecords,
                                       finishedWithErrorsOnInputPhase,
                                       finishedWithErrorsOnLoadingPhase,
                                       finishedWithErrorsOnCompletePhase,
                                       inputPhaseError,
                                       loadingPhaseError,
                                       onCompletePhaseError,
                                       stepResults);
  }
}
