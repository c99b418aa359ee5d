// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception {

  private static final long serialVersionUID = 1L;

  private final MuleExceptionInfo exceptionInfo = new MuleExceptionInfo();

  protected MuleException() {
    super();
  }

  protected MuleException(I18nMessage message) {
    super(message.getMessage());
  }

  protected MuleException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }

  protected MuleException(Throwable cause) {
    super(cause);
  }

  public MuleExceptionInfo getExceptionInfo() {
    return exceptionInfo;
  }
}
