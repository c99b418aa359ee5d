/*
 * Holds a static helper for reading phase error slots with Kryo. The private constructor keeps the
 * class from being instantiated.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import static com.garletia.mule.runtime.module.batch.util.BatchUtils.extractError;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

final class KryoDeserializationUtils {

  private KryoDeserializationUtils() {}

  /**
   * Reads the next object of a phase error slot. Data written while the slot held an {@link Exception} gets it turned into a
   * {@link BatchError}; null stays null.
   */
  static BatchError readErrorOrException(Kryo kryo, Input input) {
    Object errorOrException = kryo.readClassAndObject(input);
    if (errorOrException instanceof Exception) {
      return extractError((Exception) errorOrException);
    }
    // Anything that is neither null, an Exception nor a BatchError fails this cast with a
    // ClassCastException.
    return (BatchError) errorOrException;
  }
}
