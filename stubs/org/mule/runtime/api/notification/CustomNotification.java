// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.notification;

/**
 * Base of the notifications a module fires: the object it concerns and the action that happened.
 */
public abstract class CustomNotification {

  private final Object source;
  private final int action;

  protected CustomNotification(Object source, int action) {
    this.source = source;
    this.action = action;
  }

  public Object getSource() {
    return source;
  }

  public int getAction() {
    return action;
  }
}
