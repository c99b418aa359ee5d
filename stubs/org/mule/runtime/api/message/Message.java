// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.message;

import java.io.Serializable;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * A payload and its attributes, each a {@link TypedValue}. Immutable: a builder makes changed copies.
 */
public final class Message implements Serializable {

  private static final long serialVersionUID = 1L;

  private final TypedValue<?> payload;
  private final TypedValue<?> attributes;

  private Message(TypedValue<?> payload, TypedValue<?> attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  public static Message of(Object value) {
    return builder().value(value).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return a builder starting from the payload and attributes of {@code message}
   */
  public static Builder builder(Message message) {
    return new Builder().payload(message.payload).attributes(message.attributes);
  }

  @SuppressWarnings("unchecked")
  public <T> TypedValue<T> getPayload() {
    return (TypedValue<T>) payload;
  }

  @SuppressWarnings("unchecked")
  public <T> TypedValue<T> getAttributes() {
    return (TypedValue<T>) attributes;
  }

  public static final class Builder {

    private TypedValue<?> payload = TypedValue.of(null);
    private TypedValue<?> attributes = TypedValue.of(null);

    private Builder() {}

    public Builder value(Object value) {
      return payload(TypedValue.of(value));
    }

    public Builder nullValue() {
      return value(null);
    }

    public Builder payload(TypedValue<?> payload) {
      this.payload = payload;
      return this;
    }

    public Builder attributes(TypedValue<?> attributes) {
      this.attributes = attributes;
      return this;
    }

    public Message build() {
      return new Message(payload, attributes);
    }
  }
}
