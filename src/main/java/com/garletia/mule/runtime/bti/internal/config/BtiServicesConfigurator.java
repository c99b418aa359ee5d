/*
 * Registers a custom service under the key "bti.xa.connection.management.strategy" with the Mule
 * customization service, using BtiXAConnectionManagementStrategyFactory as the class the runtime
 * builds it from.
 */
package com.garletia.mule.runtime.bti.internal.config;

import com.garletia.mule.runtime.bti.internal.connection.BtiXAConnectionManagementStrategyFactory;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;

public class BtiServicesConfigurator implements ServiceConfigurator {

  @Override
  public void configure(CustomizationService customizationService) {
    customizationService.registerCustomServiceClass("bti.xa.connection.management.strategy",
                                                    BtiXAConnectionManagementStrategyFactory.class, true);
  }
}
