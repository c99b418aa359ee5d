// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.component.location;

import java.io.Serializable;

/**
 * The path of a component in the application, e.g. {@code "myFlow/processors/0"}.
 */
public final class ComponentLocation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String location;

  public ComponentLocation(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }
}
