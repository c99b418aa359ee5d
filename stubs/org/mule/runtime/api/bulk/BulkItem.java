// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.bulk;

import java.io.Serializable;

public final class BulkItem<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Serializable id;
  private final T payload;
  private final boolean successful;
  private final String message;
  private final String statusCode;
  private final Exception exception;

  private BulkItem(BulkItemBuilder<T> builder) {
    this.id = builder.id;
    this.payload = builder.payload;
    this.successful = builder.successful;
    this.message = builder.message;
    this.statusCode = builder.statusCode;
    this.exception = builder.exception;
  }

  public static <T> BulkItemBuilder<T> builder() {
    return new BulkItemBuilder<>();
  }

  public Serializable getId() {
    return id;
  }

  public T getPayload() {
    return payload;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public String getMessage() {
    return message;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public Exception getException() {
    return exception;
  }

  public static final class BulkItemBuilder<T> {

    private Serializable id;
    private T payload;
    private boolean successful = true;
    private String message;
    private String statusCode;
    private Exception exception;

    private BulkItemBuilder() {}

    public BulkItemBuilder<T> setRecordId(Serializable id) {
      this.id = id;
      return this;
    }

    public BulkItemBuilder<T> setPayload(T payload) {
      this.payload = payload;
      return this;
    }

    public BulkItemBuilder<T> setSuccessful(boolean successful) {
      this.successful = successful;
      return this;
    }

    public BulkItemBuilder<T> setMessage(String message) {
      this.message = message;
      return this;
    }

    public BulkItemBuilder<T> setStatusCode(String statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    public BulkItemBuilder<T> setException(Exception exception) {
      this.exception = exception;
      return this;
    }

    public BulkItem<T> build() {
      return new BulkItem<>(this);
    }
  }
}
