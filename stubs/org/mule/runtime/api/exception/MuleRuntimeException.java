// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }

  public MuleRuntimeException(Throwable cause) {
    super(cause);
  }
}
