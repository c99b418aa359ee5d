// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.util;

public final class Preconditions {

  private Preconditions() {}

  /**
   * @throws IllegalArgumentException with the given message when the condition is false
   */
  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
