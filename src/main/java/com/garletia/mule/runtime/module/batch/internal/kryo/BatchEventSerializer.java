/*
 * Serializes the three batch event classes with one Kryo serializer that keeps a field serializer
 * per class, chosen on write by the event's runtime class name. Reading always yields a
 * BatchEventWithSpan: the requested type picks which layout to read, and the result is rebuilt
 * into the span type. A per-thread flag, switched by the two static methods, makes reads on that
 * thread use the three-field LegacyBatchEvent layout instead. Callers set the flag before such
 * reads and unset it afterwards.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import static java.util.Optional.empty;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Batch event serializer. Whatever the stored event type is, it deserializes into BatchEventWithSpan
 */
public class BatchEventSerializer extends Serializer<BatchEvent> {

  /**
   * Keyed by class name and filled with exactly three entries, so write and deserializeBatchEvent
   * find a serializer only for BatchEvent, BatchEventWithSecurity and BatchEventWithSpan.
   */
  private final Map<String, FieldSerializer> fieldSerializerMap = new HashMap<>();

  private FieldSerializer<LegacyBatchEvent> legacyBatchEventSerializer;

  public BatchEventSerializer(Kryo kryo) {
    init(kryo);
  }

  /**
   * Starts as null on each thread, and the check in read treats null the same as false.
   */
  private static final ThreadLocal<Boolean> useLegacyBatchEventSerializer = new ThreadLocal<>();

  public static void setLegacyBatchEventSerializer() {
    useLegacyBatchEventSerializer.set(true);
  }

  public static void unsetLegacyBatchEventSerializer() {
    useLegacyBatchEventSerializer.set(false);
  }

  private void init(final Kryo kryo) {
    legacyBatchEventSerializer = new FieldSerializer<>(kryo, LegacyBatchEvent.class);

    if (fieldSerializerMap.isEmpty()) {
      synchronized (this) {
        fieldSerializerMap.put(BatchEvent.class.getName(), new FieldSerializer<>(kryo, BatchEvent.class));
        fieldSerializerMap.put(BatchEventWithSecurity.class.getName(), new FieldSerializer<>(kryo, BatchEventWithSecurity.class));
        fieldSerializerMap.put(BatchEventWithSpan.class.getName(), new FieldSerializer<>(kryo, BatchEventWithSpan.class));
      }
    }

  }

  @Override
  public void write(Kryo kryo, Output output, BatchEvent batchEvent) {
    fieldSerializerMap.get(batchEvent.getClass().getName()).write(kryo, output, batchEvent);
  }

  /**
   * Deserializes a {@link BatchEventWithSpan} depending on the stored event. If there is a {@link BatchEvent} or a
   * {@link BatchEventWithSecurity} it is deserialized accordingly and converted.
   *
   * @param type batch event type
   * @return {@link BatchEventWithSpan}
   */
  @Override
  public BatchEventWithSpan read(Kryo kryo, Input input, Class<BatchEvent> type) {
    BatchEventWithSpan batchEventWithSpan;

    // The legacy flag wins over the requested type, so while it is set every read on this thread
    // consumes the legacy layout.
    if (Boolean.TRUE.equals(useLegacyBatchEventSerializer.get())) {
      LegacyBatchEvent deserialized = legacyBatchEventSerializer.read(kryo, input, LegacyBatchEvent.class);
      // Legacy events carry no logging variables or security context, so these become empty() and
      // null.
      batchEventWithSpan = new BatchEventWithSpan(deserialized.getCorrelationId(), deserialized.getVariables(),
                                                  deserialized.getComponentLocation(), empty(), null);
    } else if (type.getTypeName().equals(BatchEventWithSpan.class.getName())) {
      batchEventWithSpan = (BatchEventWithSpan) deserializeBatchEvent(kryo, input, BatchEventWithSpan.class);
    } else if (type.getTypeName().equals(BatchEventWithSecurity.class.getName())) {
      BatchEventWithSecurity batchEvent =
          (BatchEventWithSecurity) deserializeBatchEvent(kryo, input, BatchEventWithSecurity.class);

      // An absent security context is passed on as null.
      batchEventWithSpan = new BatchEventWithSpan(batchEvent.getCorrelationId(), batchEvent.getVariables(),
                                                  batchEvent.getComponentLocation(), batchEvent.getLoggingVariables(),
                                                  batchEvent.getSecurityContext().orElse(null));
    } else {
      // Assuming BatchEvent type
      BatchEvent batchEvent = deserializeBatchEvent(kryo, input, BatchEvent.class);

      batchEventWithSpan = new BatchEventWithSpan(batchEvent.getCorrelationId(), batchEvent.getVariables(),
                                                  batchEvent.getComponentLocation(), batchEvent.getLoggingVariables(),
                                                  null);
    }
    return batchEventWithSpan;
  }

  /**
   * Takes a raw Class so any of the three registered classes can be passed, and the result is cast
   * back to BatchEvent.
   */
  private BatchEvent deserializeBatchEvent(Kryo kryo, Input input, Class batchEventClass) {
    return (BatchEvent) fieldSerializerMap.get(batchEventClass.getName()).read(kryo, input, batchEventClass);
  }
}
