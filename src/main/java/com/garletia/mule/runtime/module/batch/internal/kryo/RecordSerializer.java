/*
 * Stores a record inside a Kryo stream as a length followed by the bytes of the given
 * ObjectSerializer, and reads it back the same way.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;

import org.mule.runtime.api.serialization.ObjectSerializer;

/**
 * Writes a {@link Record} as the length-prefixed bytes of the given serializer.
 */
class RecordSerializer extends Serializer<Record> {

  private final ObjectSerializer defaultSerializer;

  public RecordSerializer(ObjectSerializer defaultSerializer) {
    this.defaultSerializer = defaultSerializer;
  }

  @Override
  public void write(Kryo kryo, Output output, Record record) {
    byte[] bytes = defaultSerializer.serialize(record);
    // Written as a variable-length int optimized for positive values, so read must use
    // readInt(true) to match.
    output.writeInt(bytes.length, true);
    output.writeBytes(bytes);
  }

  @Override
  public Record read(Kryo kryo, Input input, Class<Record> type) {
    // Reading exactly the written length keeps the stream aligned for whatever follows the record.
    Record record = defaultSerializer.deserialize(input.readBytes(input.readInt(true)));
    // The completion tracker is transient, so the record read back gets a fresh one.
    record.setCompletionCallback(new RecordCompletableFuture());
    return record;
  }
}
