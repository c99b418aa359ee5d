/*
 * Writes a BulkItem as six fields in a fixed order and rebuilds it through the public builders.
 * read adds one item builder to a throwaway BulkOperationResult builder, builds the result and
 * returns its only item.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;

import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

/**
 * Kryo serializer for {@link BulkItem}
 */
public class BulkItemSerializer<T> extends Serializer<BulkItem<T>> {

  @Override
  public void write(Kryo kryo, Output output, BulkItem<T> object) {
    // The order here is the wire format: exception, id, message, payload, status code, then the
    // success flag. read consumes the values in exactly this sequence, so the two must change
    // together.
    kryo.writeClassAndObject(output, object.getException());
    kryo.writeClassAndObject(output, object.getId());
    // Message and status code are written without a class tag, so read must name String.class for
    // them as well.
    kryo.writeObjectOrNull(output, object.getMessage(), String.class);
    kryo.writeClassAndObject(output, object.getPayload());
    kryo.writeObjectOrNull(output, object.getStatusCode(), String.class);
    output.writeBoolean(object.isSuccessful());
  }

  @Override
  public BulkItem<T> read(Kryo kryo, Input input, Class<BulkItem<T>> type) {
    BulkOperationResult.BulkOperationResultBuilder<T> builder = BulkOperationResult.<T>builder();
    // The builder chain evaluates its reads top to bottom, which matches the write order. The
    // single item ends up at index 0 of the built result, and the result is then dropped.
    builder.addItem(BulkItem.<T>builder()
        .setException((Exception) kryo.readClassAndObject(input))
        .setRecordId((Serializable) kryo.readClassAndObject(input))
        .setMessage(kryo.readObjectOrNull(input, String.class))
        .setPayload((T) kryo.readClassAndObject(input))
        .setStatusCode(kryo.readObjectOrNull(input, String.class))
        .setSuccessful(input.readBoolean()));
    return builder.build().getItems().get(0);
  }
}
