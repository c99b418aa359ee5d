// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.exception;

public class DefaultMuleException extends MuleException {

  private static final long serialVersionUID = 1L;

  public DefaultMuleException(Throwable cause) {
    super(cause);
  }
}
