// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.i18n;

public final class I18nMessageFactory {

  private I18nMessageFactory() {}

  /**
   * @return a message that shows the given text as it is
   */
  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
