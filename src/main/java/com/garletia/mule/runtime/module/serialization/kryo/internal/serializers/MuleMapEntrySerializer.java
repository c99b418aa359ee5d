/*
 * Serializes any Map.Entry as its key and then its value, each with its class. It always reads the
 * entry back as a mutable AbstractMap.SimpleEntry, whatever the entry's original class was.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Kryo serializer for {@link Map.Entry}s
 */
public class MuleMapEntrySerializer extends Serializer<Map.Entry> {

  @Override
  public void write(Kryo kryo, Output output, Map.Entry entry) {
    kryo.writeClassAndObject(output, entry.getKey());
    kryo.writeClassAndObject(output, entry.getValue());
  }

  @Override
  public Map.Entry read(Kryo kryo, Input input, Class<Map.Entry> type) {
    // The key must be read before the value to match the write order.
    Object key = kryo.readClassAndObject(input);
    Object value = kryo.readClassAndObject(input);

    return new AbstractMap.SimpleEntry(key, value);
  }
}
