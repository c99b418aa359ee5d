// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.i18n;

import java.io.Serializable;

public final class I18nMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String message;

  I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
