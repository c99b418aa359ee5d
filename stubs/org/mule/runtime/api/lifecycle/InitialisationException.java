// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public class InitialisationException extends MuleException {

  /**
   * No message or cause can be given here, unlike the runtime's InitialisationException.
   */
  private static final long serialVersionUID = 1L;
}
