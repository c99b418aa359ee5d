// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.config.custom;

public interface CustomizationService {

  /**
   * Registers a class the registry instantiates (no-argument constructor) and joins when it starts.
   */
  void registerCustomServiceClass(String serviceId, Class<?> serviceClass, boolean baseContext);
}
