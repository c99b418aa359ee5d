package com.garletia.mule.runtime.module.batch.api.extension.error;

import java.io.Serializable;
import java.util.List;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.Message;

/**
 * Simple representation of a mule error
 */
@NoImplement
public interface BatchError extends Serializable {

  /**
   * @return description of the error
   */
  String getDescription();

  /**
   * @return detailed description of the error
   */
  String getDetailedDescription();

  /**
   * @return the failing component for this error. Omits the namespace. Omitted for references from a batch step.
   */
  default String getFailingComponent() {
    // Defaults to null so implementations that don't track the failing component need not override
    // this. Callers must handle null.
    return null;
  }

  /**
   * @return Contains the Xml representation of the source of the failing location of the error. Omitted for references from a
   *         batch step.
   */
  default String getDslSource() {
    // Also null by default, so implementations without a source location need not override this.
    return null;
  }

  /**
   * @return the type of the error
   */
  ErrorType getErrorType();

  /**
   * @return the message set to the error
   */
  Message getErrorMessage();

  /**
   * @return list of children errors. {@link java.util.Collections#emptyList()} if there are no child errors
   */
  List<BatchError> getChildErrors();

  /**
   * @return in case of a failure during handling, this is the description of the failure during handle. {@code null} otherwise.
   */
  BatchError getFailureDuringHandling();

  /**
   * @return the stack trace
   */
  String getStackTrace();

}
