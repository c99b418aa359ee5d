/*
 * Keys an event by its payload alone. The host serializer turns the payload value into bytes,
 * SHA-256 digests them, and the 32-byte digest is written as 64 lowercase hex characters.
 */
package com.garletia.mule.runtime.cache.internal.keygenerator;

import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Generates the key as the hex SHA-256 digest of the event's payload, serialized by the host's default
 * {@link ObjectSerializer}. A payload that cannot be serialized makes {@link #generateKey(CoreEvent)} throw.
 */
public class SHA256MuleEventKeyGenerator implements MuleEventKeyGenerator {

  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer serializer;

  @Override
  public String generateKey(CoreEvent event) {
    byte[] bytes = serializer.serialize(event.getMessage().getPayload().getValue());
    try {
      // A new MessageDigest is taken on every call; every Java platform must provide SHA-256, so
      // the catch is not expected to run.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new MuleRuntimeException(e);
    }
  }
}
