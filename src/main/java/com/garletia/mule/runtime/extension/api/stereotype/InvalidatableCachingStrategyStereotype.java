/*
 * Declares a Mule stereotype named INVALIDATABLE_CACHING_STRATEGY whose parent is the caching
 * strategy definition, placing it beneath that stereotype in the hierarchy.
 */
package com.garletia.mule.runtime.extension.api.stereotype;

import static com.garletia.mule.runtime.extension.api.stereotype.MuleEEStereotypes.CACHING_STRATEGY_DEFINITION;
import static java.util.Optional.of;

import java.util.Optional;

import org.mule.runtime.extension.api.stereotype.MuleStereotypeDefinition;
import org.mule.runtime.extension.api.stereotype.StereotypeDefinition;

public final class InvalidatableCachingStrategyStereotype extends MuleStereotypeDefinition {

  @Override
  public String getName() {
    return "INVALIDATABLE_CACHING_STRATEGY";
  }

  @Override
  public Optional<StereotypeDefinition> getParent() {
    // Optional.of throws if CACHING_STRATEGY_DEFINITION is null, so that constant must be set
    // before this is called.
    return of(CACHING_STRATEGY_DEFINITION);
  }
}
