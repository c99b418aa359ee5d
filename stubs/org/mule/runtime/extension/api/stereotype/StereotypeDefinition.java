// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.extension.api.stereotype;

import java.util.Optional;

/**
 * A kind of component, by name; a parent makes it a more specific kind of that parent.
 */
public interface StereotypeDefinition {

  String getName();

  default Optional<StereotypeDefinition> getParent() {
    return Optional.empty();
  }
}
