// Stand-in for the host runtime: the failure of processing an event, carrying that event.
package org.mule.runtime.core.privileged.exception;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;

public class MessagingException extends MuleException {

  private static final long serialVersionUID = 1L;

  private final transient CoreEvent event;

  /**
   * @param event the event that failed; the error it carries gives this exception's error type
   * @param cause the failure
   */
  public MessagingException(CoreEvent event, Throwable cause) {
    super(cause);
    this.event = event;
    event.getError().ifPresent(error -> getExceptionInfo().setErrorType(error.getErrorType()));
  }

  public CoreEvent getEvent() {
    return event;
  }
}
