/*
 * Holds the three values of the legacy batch event layout. BatchEventSerializer reads it with a
 * FieldSerializer and copies the values into a BatchEventWithSpan.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.TypedValue;

public class LegacyBatchEvent {

  /**
   * These fields define the layout the FieldSerializer expects, so adding or retyping them changes
   * which legacy bytes can be read.
   */
  private final String correlationId;
  private final Map<String, TypedValue<?>> variables;
  private final ComponentLocation componentLocation;

  public LegacyBatchEvent(String correlationId, Map<String, TypedValue<?>> variables,
                          ComponentLocation componentLocation) {
    this.correlationId = correlationId;
    this.variables = variables;
    this.componentLocation = componentLocation;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public Map<String, TypedValue<?>> getVariables() {
    return variables;
  }

  public ComponentLocation getComponentLocation() {
    return componentLocation;
  }

}
