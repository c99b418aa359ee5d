package com.garletia.mule.runtime.module.batch.internal.exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A wrapper class that will be used to not fail return value serialization
 *
 * If the delegate is not serializable it is dropped when serializing, so the wrapper can still be used to count failures but the
 * stacktrace won't be available
 *
 */
public class ExceptionSerializationWrapper extends Exception {

  private Exception delegate;
  private String message;
  private String localizedMessage;


  /**
   * delegate must be non-null, since its messages are read here.
   */
  public ExceptionSerializationWrapper(Exception delegate) {
    this.delegate = delegate;
    // Messages are copied now so they are still available after serialization drops the delegate.
    this.message = delegate.getMessage();
    this.localizedMessage = delegate.getLocalizedMessage();
  }

  public Exception getDelegate() {
    return delegate;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getLocalizedMessage() {
    return this.localizedMessage;
  }

  @Override
  public synchronized Throwable getCause() {
    // Returns null once the delegate has been dropped during serialization.
    return delegate == null ? null : delegate.getCause();
  }

  private void writeObject(ObjectOutputStream stream) throws IOException {
    // Trial write into a throwaway buffer; if it fails, the delegate is nulled so that
    // defaultWriteObject below does not fail on it.
    try {
      checkSerialization(delegate);
    } catch (IOException e) {
      delegate = null;
    }
    stream.defaultWriteObject();
  }

  private void checkSerialization(Object object) throws IOException {
    try (ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream())) {
      oos.writeObject(object);
    }
  }
}
