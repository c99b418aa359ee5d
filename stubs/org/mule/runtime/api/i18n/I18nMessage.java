// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.i18n;

public final class I18nMessage {

  private final String message;

  I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
