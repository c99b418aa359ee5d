/*
 * Registers Kryo serializers for batch events, job and step results, records and job instances.
 * One serializer is shared wherever several classes go through the same read logic. Job instances
 * are read with the default serializer and then passed through
 * ImmutableBatchJobInstance::readResolve.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepResult;
import com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJobInstance;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepResult;
import com.garletia.mule.runtime.module.serialization.kryo.internal.SerializerRegister;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.mule.runtime.api.serialization.ObjectSerializer;

public class BatchSerializerRegisterImpl implements SerializerRegister {

  /**
   * Injected by name. registerSerializers hands it to RecordSerializer, so it must be injected
   * before that call.
   */
  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer defaultSerializer;

  @Override
  public void registerSerializers(Kryo kryo) {
    // All batch event types share one serializer
    BatchEventSerializer serializer = new BatchEventSerializer(kryo);
    // Because this one instance is shared, reading any of the three event classes yields a
    // BatchEventWithSpan.
    kryo.register(BatchEvent.class, serializer);
    kryo.register(BatchEventWithSecurity.class, serializer);
    kryo.register(BatchEventWithSpan.class, serializer);


    kryo.register(DefaultBatchJobResult.class, new DefaultBatchJobResultSerializer());

    ImmutableBatchJobResultSerializer immutableJobResultSerializer = new ImmutableBatchJobResultSerializer();
    // Both the privileged and the internal ImmutableBatchJobResult classes use one serializer, and
    // its read always builds the privileged class.
    kryo.register(ImmutableBatchJobResult.class, immutableJobResultSerializer);
    kryo.register(com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJobResult.class, immutableJobResultSerializer);

    BatchStepResultSerializer batchStepResultSerializer = new BatchStepResultSerializer();
    // The three step result classes share one serializer, whose read picks an immutable or default
    // result from the requested class.
    kryo.register(DefaultBatchStepResult.class, batchStepResultSerializer);
    kryo.register(ImmutableBatchStepResult.class, batchStepResultSerializer);
    kryo.register(com.garletia.mule.runtime.module.batch.internal.ImmutableBatchStepResult.class, batchStepResultSerializer);
    kryo.register(Record.class, new RecordSerializer(defaultSerializer));

    // Deserialized instances are passed through readResolve
    kryo.register(ImmutableBatchJobInstance.class, new ReadResolverSerializer<>(ImmutableBatchJobInstance::readResolve));
  }
}
