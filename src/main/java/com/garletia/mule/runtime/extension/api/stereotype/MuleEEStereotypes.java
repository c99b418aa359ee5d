/*
 * Holds stereotype definitions as constants. The caching strategy one is a Mule stereotype that
 * overrides only its name. The private constructor keeps the class from being instantiated.
 */
package com.garletia.mule.runtime.extension.api.stereotype;

import org.mule.runtime.extension.api.stereotype.MuleStereotypeDefinition;
import org.mule.runtime.extension.api.stereotype.StereotypeDefinition;

/**
 * Stereotypes of the modules' components.
 */
public final class MuleEEStereotypes {

  /**
   * The stereotype of caching strategies.
   */
  public static final StereotypeDefinition CACHING_STRATEGY_DEFINITION = new MuleStereotypeDefinition() {

    @Override
    public String getName() {
      return "CACHING_STRATEGY";
    }
  };

  private MuleEEStereotypes() {}
}
