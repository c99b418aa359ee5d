// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.ast.api.error;

import java.util.Objects;

import org.mule.runtime.api.message.ErrorType;

/**
 * Builds an {@link ErrorType}. Two error types are equal when namespace, identifier and parent are.
 */
public final class ErrorTypeBuilder {

  private String namespace;
  private String identifier;
  private ErrorType parentErrorType;

  private ErrorTypeBuilder() {}

  public static ErrorTypeBuilder builder() {
    return new ErrorTypeBuilder();
  }

  public ErrorTypeBuilder namespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  public ErrorTypeBuilder identifier(String identifier) {
    this.identifier = identifier;
    return this;
  }

  public ErrorTypeBuilder parentErrorType(ErrorType parentErrorType) {
    this.parentErrorType = parentErrorType;
    return this;
  }

  /**
   * This stub builds the type from whatever fields were set, even null ones, unlike the host's
   * builder, which refuses to build without a namespace and an identifier, or without a parent
   * unless the type is ANY.
   */
  public ErrorType build() {
    return new DefaultErrorType(namespace, identifier, parentErrorType);
  }

  private static final class DefaultErrorType implements ErrorType {

    private static final long serialVersionUID = 1L;

    private final String namespace;
    private final String identifier;
    private final ErrorType parentErrorType;

    private DefaultErrorType(String namespace, String identifier, ErrorType parentErrorType) {
      this.namespace = namespace;
      this.identifier = identifier;
      this.parentErrorType = parentErrorType;
    }

    @Override
    public String getIdentifier() {
      return identifier;
    }

    @Override
    public String getNamespace() {
      return namespace;
    }

    @Override
    public ErrorType getParentErrorType() {
      return parentErrorType;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ErrorType)) {
        return false;
      }
      ErrorType other = (ErrorType) o;
      return Objects.equals(namespace, other.getNamespace()) && Objects.equals(identifier, other.getIdentifier())
          && Objects.equals(parentErrorType, other.getParentErrorType());
    }

    @Override
    public int hashCode() {
      return Objects.hash(namespace, identifier);
    }

    @Override
    public String toString() {
      return namespace + ":" + identifier;
    }
  }
}
