/*
 * Writes an Either as both of its sides, each with its class, and restores it by choosing the side
 * whose value is non-null.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.mule.runtime.api.functional.Either;

/**
 * Serializes an Either instance
 */
public class EitherSerializer<L, R> extends Serializer<Either<L, R>> {

  @Override
  public void write(Kryo kryo, Output output, Either<L, R> either) {
    kryo.writeClassAndObject(output, either.getLeft());
    kryo.writeClassAndObject(output, either.getRight());
  }

  @Override
  public Either<L, R> read(Kryo kryo, Input input, Class<Either<L, R>> type) {
    L left = (L) kryo.readClassAndObject(input);
    R right = (R) kryo.readClassAndObject(input);

    // A non-null left gives Either.left. Otherwise right is used even when it is null, so left
    // null with right 5 gives Either.right(5).
    return left != null ? Either.left(left) : Either.right(right);
  }
}
