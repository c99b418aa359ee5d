// Stand-in for the host runtime: builds the error of an event from the exception that caused it.
package org.mule.runtime.core.internal.message;

import java.util.Collections;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.ast.api.error.ErrorTypeBuilder;
import org.mule.runtime.core.api.error.Errors;

public final class ErrorBuilder {

  /**
   * The type of an error whose exception names none: MULE:UNKNOWN, under MULE:ANY.
   */
  private static final ErrorType UNKNOWN = ErrorTypeBuilder.builder()
      .namespace(Errors.CORE_NAMESPACE_NAME)
      .identifier("UNKNOWN")
      .parentErrorType(ErrorTypeBuilder.builder()
          .namespace(Errors.ComponentIdentifiers.Handleable.ANY.getNamespace())
          .identifier(Errors.ComponentIdentifiers.Handleable.ANY.getName())
          .build())
      .build();

  private final Throwable exception;
  private ErrorType errorType;

  private ErrorBuilder(Throwable exception) {
    this.exception = exception;
    if (exception instanceof MuleException) {
      this.errorType = ((MuleException) exception).getExceptionInfo().getErrorType();
    }
  }

  public static ErrorBuilder builder(Throwable exception) {
    return new ErrorBuilder(exception);
  }

  public ErrorBuilder errorType(ErrorType errorType) {
    this.errorType = errorType;
    return this;
  }

  public Error build() {
    String description = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
    String detailedDescription = exception.toString();
    String failingComponent = null;
    String dslSource = null;
    if (exception instanceof MuleException) {
      failingComponent = ((MuleException) exception).getExceptionInfo().getLocation();
      dslSource = ((MuleException) exception).getExceptionInfo().getDslSource();
    }
    // Without an error type, whether from the exception or set through errorType, this stub falls
    // back to MULE:UNKNOWN, while the host's ErrorBuilder refuses to build an error that has no
    // error type.
    return new BuiltError(description, detailedDescription, failingComponent, dslSource,
                          errorType != null ? errorType : UNKNOWN, exception);
  }

  private static final class BuiltError implements Error {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String detailedDescription;
    private final String failingComponent;
    private final String dslSource;
    private final ErrorType errorType;
    private final Throwable cause;

    private BuiltError(String description, String detailedDescription, String failingComponent, String dslSource,
                       ErrorType errorType, Throwable cause) {
      this.description = description;
      this.detailedDescription = detailedDescription;
      this.failingComponent = failingComponent;
      this.dslSource = dslSource;
      this.errorType = errorType;
      this.cause = cause;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public String getDetailedDescription() {
      return detailedDescription;
    }

    @Override
    public String getFailingComponent() {
      return failingComponent;
    }

    @Override
    public String getDslSource() {
      return dslSource;
    }

    @Override
    public ErrorType getErrorType() {
      return errorType;
    }

    @Override
    public Throwable getCause() {
      return cause;
    }

    @Override
    public Message getErrorMessage() {
      return null;
    }

    @Override
    public List<Error> getChildErrors() {
      return Collections.emptyList();
    }
  }
}
