/*
 * Serializes an AtomicReference as only its current value, which is written with its class so that
 * a null or any other type round-trips. read and copy each build a new reference around the
 * restored or deep-copied value.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Custom serializer for {@link AtomicReference} instances. Only the referenced value is written.
 */
public class AtomicReferenceSerializer extends Serializer<AtomicReference<?>> {

  @Override
  public void write(Kryo kryo, Output output, AtomicReference object) {
    // get is called once, so a set made after this call is not in the written data.
    kryo.writeClassAndObject(output, object.get());
  }

  @Override
  public AtomicReference<?> read(Kryo kryo, Input input, Class<AtomicReference<?>> type) {
    return new AtomicReference<>(kryo.readClassAndObject(input));
  }

  @Override
  public AtomicReference<?> copy(Kryo kryo, AtomicReference original) {
    // kryo.copy makes the referent an independent copy, so changing the copy's value does not
    // touch the original's object graph.
    return new AtomicReference<>(kryo.copy(original.get()));
  }
}
