/*
 * Extension point through which other modules add their serializers to each Kryo built for object
 * serialization.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;

/**
 * Registers serializers on each {@link Kryo} that {@link KryoObjectSerializer} creates. Implementations are found through
 * {@link java.util.ServiceLoader} and injected by the host registry before use.
 */
public interface SerializerRegister {

  /**
   * Called once for every Kryo the pool creates, which can be many times and from different
   * threads, so it should register the same classes in the same order each time.
   */
  void registerSerializers(Kryo kryo);
}
