// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.meta.model;

import java.util.Set;

import org.mule.runtime.api.message.ErrorType;

/**
 * Describes an extension: its name and the error types it declares.
 */
public final class ExtensionModel {

  /**
   * Never read here, whereas the runtime's ExtensionModel exposes getName.
   */
  private final String name;
  private final Set<ErrorType> errorTypes;

  public ExtensionModel(String name, Set<ErrorType> errorTypes) {
    this.name = name;
    this.errorTypes = Set.copyOf(errorTypes);
  }
}
