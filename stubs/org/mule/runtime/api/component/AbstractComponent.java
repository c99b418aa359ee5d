// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * Base of the components the application declares; each knows its location.
 */
public abstract class AbstractComponent {

  private volatile ComponentLocation location;

  public ComponentLocation getLocation() {
    return location;
  }

  public void setLocation(ComponentLocation location) {
    this.location = location;
  }
}
