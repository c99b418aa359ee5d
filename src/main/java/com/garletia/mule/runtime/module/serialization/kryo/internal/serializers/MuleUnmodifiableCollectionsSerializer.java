/*
 * Serializes the unmodifiable Map and List wrappers from java.util.Collections by writing a plain
 * HashMap or ArrayList copy of their contents, and wrapping what is read back again.
 * registerSerializers binds one shared instance to the wrapper classes.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kryo serializer for the unmodifiable map and random access list wrappers created by {@link java.util.Collections}, which
 * Kryo cannot fill. A plain copy of the wrapped collection is written with Kryo, so its elements keep their own serializers,
 * and wrapped again on read.
 */
public class MuleUnmodifiableCollectionsSerializer extends Serializer<Object> {

  @Override
  public void write(Kryo kryo, Output output, Object object) {
    // Anything that is not a Map is cast to List. Because the copy is written with its own class,
    // read can tell a map from a list without extra data.
    kryo.writeClassAndObject(output, object instanceof Map ? new HashMap<>((Map<?, ?>) object) : new ArrayList<>((List<?>) object));
  }

  @Override
  public Object read(Kryo kryo, Input input, Class<Object> type) {
    Object copy = kryo.readClassAndObject(input);
    // The copy is never exposed directly; only the new wrapper around it is returned.
    return copy instanceof Map ? unmodifiableMap((Map<?, ?>) copy) : unmodifiableList((List<?>) copy);
  }

  public static void registerSerializers(Kryo kryo) {
    MuleUnmodifiableCollectionsSerializer serializer = new MuleUnmodifiableCollectionsSerializer();
    // The runtime class of each wrapper is obtained from an empty instance. An ArrayList yields
    // the random access list wrapper, so a wrapper around a list that is not random access has a
    // different class and is not covered here.
    kryo.register(unmodifiableMap(new HashMap<>()).getClass(), serializer);
    kryo.register(unmodifiableList(new ArrayList<>()).getClass(), serializer);
  }
}
