// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.config.custom;

/**
 * Found through {@link java.util.ServiceLoader}; registers a module's services in the host registry.
 */
public interface ServiceConfigurator {

  void configure(CustomizationService customizationService);
}
