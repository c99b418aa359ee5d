/*
 * Writes with Kryo's default serializer for the runtime class. On read, it passes each
 * deserialized object through a resolver function before returning it, in the manner of Java's
 * readResolve.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.function.Function;

class ReadResolverSerializer<I extends O, O> extends Serializer<O> {

  private final Function<I, O> resolver;

  public ReadResolverSerializer(Function<I, O> resolver) {
    this.resolver = resolver;
  }

  @Override
  public void write(Kryo kryo, Output output, O object) {
    kryo.getDefaultSerializer(object.getClass()).write(kryo, output, object);
  }

  @Override
  public O read(Kryo kryo, Input input, Class<O> aClass) {
    // The default serializer's result is cast unchecked to the resolver's input type.
    return resolver.apply((I) kryo.getDefaultSerializer(aClass).read(kryo, input, aClass));
  }

}
