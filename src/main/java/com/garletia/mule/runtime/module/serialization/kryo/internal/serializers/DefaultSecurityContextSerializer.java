/*
 * Serializes a DefaultSecurityContext as only its authentication, written with its class so that
 * Kryo uses the serializer for its runtime type. read rebuilds the context by passing that value
 * to the constructor.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.internal.security.DefaultSecurityContext;

public class DefaultSecurityContextSerializer extends Serializer<DefaultSecurityContext> {

  @Override
  public void write(Kryo kryo, Output output, DefaultSecurityContext object) {
    kryo.writeClassAndObject(output, object.getAuthentication());
  }

  @Override
  public DefaultSecurityContext read(Kryo kryo, Input input, Class<DefaultSecurityContext> type) {
    // The cast requires the stored object to implement Authentication.
    return new DefaultSecurityContext((Authentication) kryo.readClassAndObject(input));
  }
}
