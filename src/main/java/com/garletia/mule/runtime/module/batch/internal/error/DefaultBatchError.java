/*
 * Snapshot of a Mule error for batch use, built through two factories: one from a
 * MessagingException and one from an Error. Both copy the descriptions, error type, message and
 * DSL source and render a stack trace as text. Both also convert child errors recursively through
 * fromError, so a tree of errors becomes a tree of DefaultBatchError. Only failureDuringHandling
 * can change after construction, through its setter.
 */
package com.garletia.mule.runtime.module.batch.internal.error;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.mule.runtime.api.exception.MuleExceptionInfo;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;

/**
 * Default implementation for {@link BatchError}
 */
public class DefaultBatchError implements BatchError {

  /**
   * Fixed serialization id; changing it makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = 4785123456789012345L;

  private final String description;
  private final String detailedDescription;
  private final String failingComponent;
  private final ErrorType errorType;
  private final Message muleMessage;
  private final List<BatchError> errors;
  private final String dslSource;
  private final String stackTrace;
  /**
   * The only non-final field; null until setFailureDuringHandling is called.
   */
  private BatchError failureDuringHandling;

  private DefaultBatchError(String description, String detailedDescription, String failingComponent, ErrorType errorType,
                            Message errorMessage, List<DefaultBatchError> errors, String dslSource, String stackTrace) {
    this.description = description;
    this.detailedDescription = detailedDescription;
    this.failingComponent = failingComponent;
    this.errorType = errorType;
    this.muleMessage = errorMessage;
    // Wraps the given list in a read-only view typed as BatchError, which works because the list
    // holds DefaultBatchError.
    this.errors = Collections.unmodifiableList(errors);
    this.dslSource = dslSource;
    this.stackTrace = stackTrace;
  }

  /**
   * Creates a new {@link DefaultBatchError} from a {@code messagingException}
   */
  public static DefaultBatchError fromMessagingException(MessagingException messagingException) {
    MuleExceptionInfo exceptionInfo = messagingException.getExceptionInfo();
    // Builds an Error from the exception, using the error type from its exception info. Location,
    // type and DSL source are then read from that info rather than from the built Error.
    org.mule.runtime.api.message.Error error = ErrorBuilder.builder(messagingException)
        .errorType(exceptionInfo.getErrorType())
        .build();

    List<DefaultBatchError> childErrors = getChildErrors(error);

    return new DefaultBatchError(error.getDescription(),
                                 error.getDetailedDescription(),
                                 exceptionInfo.getLocation(),
                                 exceptionInfo.getErrorType(),
                                 error.getErrorMessage(),
                                 childErrors, exceptionInfo.getDslSource(),
                                 getStackTrace(messagingException));

  }

  /**
   * Creates a new {@link DefaultBatchError} from an {@code error}
   */
  public static DefaultBatchError fromError(org.mule.runtime.api.message.Error error) {
    List<DefaultBatchError> childErrors = getChildErrors(error);

    // Here the failing component comes from the Error itself, and the stack trace is rendered from
    // its cause.
    return new DefaultBatchError(error.getDescription(),
                                 error.getDetailedDescription(),
                                 error.getFailingComponent(),
                                 error.getErrorType(),
                                 error.getErrorMessage(),
                                 childErrors,
                                 error.getDslSource(),
                                 getStackTrace(error.getCause()));
  }

  private static String getStackTrace(Throwable cause) {
    // Any Exception while rendering yields an empty string, so building the error does not fail on
    // it.
    try {
      return ExceptionUtils.getStackTrace(cause);
    } catch (Exception e) {
      return "";
    }
  }

  private static List<DefaultBatchError> getChildErrors(org.mule.runtime.api.message.Error error) {
    // Each child goes through fromError, which converts its own children in turn, so children at
    // every depth are converted. Stream.toList returns an unmodifiable list, which the constructor
    // wraps again.
    return error.getChildErrors()
        .stream()
        .map(DefaultBatchError::fromError)
        .toList();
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
  public Message getErrorMessage() {
    return muleMessage;
  }

  @Override
  public List<BatchError> getChildErrors() {
    return errors;
  }

  /**
   * @param failureDuringHandling set the failure that occurred while handling this error
   */
  public void setFailureDuringHandling(BatchError failureDuringHandling) {
    this.failureDuringHandling = failureDuringHandling;
  }

  @Override
  public BatchError getFailureDuringHandling() {
    return failureDuringHandling;
  }

  @Override
  public String getStackTrace() {
    return stackTrace;
  }
}
