// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.connection;

import org.mule.runtime.api.exception.MuleException;

public class ConnectionException extends MuleException {

  private static final long serialVersionUID = 1L;

  public ConnectionException(Throwable cause) {
    super(cause);
  }
}
