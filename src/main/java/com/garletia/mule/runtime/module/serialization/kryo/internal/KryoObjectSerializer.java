/*
 * Serializes objects to bytes and back with Kryo, writing the class together with the object so
 * that deserialize needs no target type. Kryo instances come from a soft-reference pool and are
 * built by createKryo, which applies the host's serializers and then those of every
 * SerializerRegister found by initialise. Because the pool may drop a Kryo and build a new one at
 * any time, every instance must be configured the same way, and registration order matters since
 * Kryo numbers registered classes in that order.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoPool;
import com.esotericsoftware.kryo.serializers.JavaSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.AtomicReferenceSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.BulkItemSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.BulkOperationResultSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.DefaultMuleAuthenticationSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.DefaultSecurityContextSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.EitherSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.MuleMapEntrySerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.MuleSynchronizedCollectionsSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.MuleUnmodifiableCollectionsSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.MuleXmlGregorianCalendarSerializer;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.inject.Inject;

import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.security.DefaultSecurityContext;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * {@link ObjectSerializer} backed by Kryo. Each Kryo it creates gets the host type serializers and then the serializers of
 * every {@link SerializerRegister}, so it must be initialised before its first use.
 */
public class KryoObjectSerializer implements ObjectSerializer, Initialisable {

  @Inject
  private MuleContext muleContext;

  /**
   * Written by initialise and read by createKryo on any thread that borrows from the pool, hence
   * the copy-on-write list. A Kryo built before initialise has none of the registers' serializers.
   */
  private final List<SerializerRegister> registers = new CopyOnWriteArrayList<>();

  /**
   * A Kryo is not thread-safe, so each call borrows one from the pool and returns it afterwards.
   */
  private final KryoPool kryoPool = new KryoPool.Builder(this::createKryo).softReferences().build();

  @Override
  public void initialise() throws InitialisationException {
    // Registers are found with the class loader of SerializerRegister itself, and each one is
    // initialised with the context before it is added.
    for (SerializerRegister register : ServiceLoader.load(SerializerRegister.class,
                                                          SerializerRegister.class.getClassLoader())) {
      initialiseIfNeeded(register, true, muleContext);
      registers.add(register);
    }
  }

  @Override
  public byte[] serialize(Object object) {
    return kryoPool.run(kryo -> {
      // The buffer starts at 4096 bytes, and a maximum of -1 lets it grow without limit. toBytes
      // returns only the bytes written.
      Output output = new Output(4096, -1);
      kryo.writeClassAndObject(output, object);
      return output.toBytes();
    });
  }

  @Override
  public <T> T deserialize(byte[] bytes) {
    // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the caller
    // uses the result, not here.
    return kryoPool.run(kryo -> (T) kryo.readClassAndObject(new Input(bytes)));
  }

  private Kryo createKryo() {
    Kryo kryo = new Kryo();
    // Classes without a no-argument constructor are created through objenesis.
    kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

    // register gives each class the next free id, so the id follows the order of these calls.
    // Bytes written by one Kryo read back in another only if both ran the same calls in the same
    // order.
    kryo.register(AtomicReference.class, new AtomicReferenceSerializer());
    kryo.register(BulkItem.class, new BulkItemSerializer<>());
    kryo.register(BulkOperationResult.class, new BulkOperationResultSerializer<>());
    kryo.register(DefaultMuleAuthentication.class, new DefaultMuleAuthenticationSerializer());
    kryo.register(DefaultSecurityContext.class, new DefaultSecurityContextSerializer());
    // The runtime classes of these types are implementations of them, so they get default serializers.
    kryo.addDefaultSerializer(Either.class, new EitherSerializer<>());
    kryo.addDefaultSerializer(Map.Entry.class, new MuleMapEntrySerializer());
    kryo.addDefaultSerializer(XMLGregorianCalendar.class, new MuleXmlGregorianCalendarSerializer());
    MuleSynchronizedCollectionsSerializer.registerSerializers(kryo);
    // Batch errors and older results hold unmodifiable wrappers.
    MuleUnmodifiableCollectionsSerializer.registerSerializers(kryo);
    // On Java 17 Kryo cannot reach the fields of an exception, which bulk items and older results hold.
    kryo.addDefaultSerializer(Throwable.class, JavaSerializer.class);

    // The registers run last, after all host registrations, so one that registers an already
    // registered class replaces that class's serializer.
    for (SerializerRegister register : registers) {
      register.registerSerializers(kryo);
    }
    return kryo;
  }
}
