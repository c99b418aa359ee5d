/*
 * Serializes a BulkOperationResult as its id, its item list and its success flag. On read the list
 * is restored by Kryo, and then each item's fields are copied into a new item builder on a fresh
 * result builder. The returned result therefore holds newly built BulkItem instances rather than
 * the deserialized ones.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;
import java.util.List;

import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

/**
 * Kryo serializer for {@link BulkOperationResult}
 */
public class BulkOperationResultSerializer<T> extends Serializer<BulkOperationResult<T>> {

  @Override
  public void write(Kryo kryo, Output output, BulkOperationResult<T> object) {
    kryo.writeClassAndObject(output, object.getId());
    // The list is written with its class, so each element goes through whatever serializer Kryo
    // has for its runtime class.
    kryo.writeClassAndObject(output, object.getItems());
    output.writeBoolean(object.isSuccessful());
  }

  @Override
  public BulkOperationResult<T> read(Kryo kryo, Input input, Class<BulkOperationResult<T>> type) {
    BulkOperationResult.BulkOperationResultBuilder<T> builder = BulkOperationResult.builder();
    builder.setId((Serializable) kryo.readClassAndObject(input));
    List<BulkItem<T>> items = (List<BulkItem<T>>) kryo.readClassAndObject(input);
    // Items are added in list order, so the rebuilt result keeps the original item order.
    for (BulkItem<T> bulkItem : items) {
      builder.addItem(BulkItem.<T>builder()
          .setException(bulkItem.getException())
          .setMessage(bulkItem.getMessage())
          .setPayload(bulkItem.getPayload())
          .setRecordId(bulkItem.getId())
          .setStatusCode(bulkItem.getStatusCode())
          .setSuccessful(bulkItem.isSuccessful()));
    }
    // The success flag is read last, matching its position after the list in write.
    return builder.setSuccessful(input.readBoolean()).build();
  }
}
