// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.lifecycle;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.runtime.api.exception.MuleException;

public class InitialisationException extends MuleException {

  private static final long serialVersionUID = 1L;

  public InitialisationException(Throwable cause, Initialisable component) {
    super(createStaticMessage("Failed to initialise " + component), cause);
  }
}
