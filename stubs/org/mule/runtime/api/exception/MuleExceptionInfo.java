// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.exception;

import java.io.Serializable;

import org.mule.runtime.api.message.ErrorType;

/**
 * What is known of where and how a {@link MuleException} was raised.
 */
public final class MuleExceptionInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private ErrorType errorType;
  private String location;
  private String dslSource;

  public ErrorType getErrorType() {
    return errorType;
  }

  public void setErrorType(ErrorType errorType) {
    this.errorType = errorType;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getDslSource() {
    return dslSource;
  }

  public void setDslSource(String dslSource) {
    this.dslSource = dslSource;
  }
}
