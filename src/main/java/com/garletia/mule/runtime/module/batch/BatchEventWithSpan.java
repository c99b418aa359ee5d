/*
 * Adds a map of serialized span data for the batch job instance on top of the security-aware batch
 * event.
 */
package com.garletia.mule.runtime.module.batch;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;

public class BatchEventWithSpan extends BatchEventWithSecurity {

  /**
   * Created once and never replaced, so the getter never returns null; the setter merges into this
   * map instead of swapping it.
   */
  private final Map<String, String> serializedBatchJobInstanceSpan = new HashMap<>();

  public BatchEventWithSpan(String correlationId, Map<String, TypedValue<?>> variables,
                            ComponentLocation componentLocation,
                            Optional<Map<String, String>> loggingVariables, SecurityContext securityContext) {
    super(correlationId, variables, componentLocation, loggingVariables, securityContext);
  }

  public static BatchEventWithSpan of(CoreEvent event) {
    // Reuses the security-aware factory, then copies its fields; orElse(null) unwraps the context
    // because the constructor takes a raw SecurityContext and wraps it again.
    BatchEventWithSecurity batchEventWithSecurity = BatchEventWithSecurity.of(event);
    return new BatchEventWithSpan(batchEventWithSecurity.getCorrelationId(),
                                  batchEventWithSecurity.getVariables(),
                                  batchEventWithSecurity.getComponentLocation(),
                                  batchEventWithSecurity.getLoggingVariables(),
                                  batchEventWithSecurity.getSecurityContext().orElse(null));
  }

  public Map<String, String> getSerializedBatchJobInstanceSpan() {
    return serializedBatchJobInstanceSpan;
  }

  public void setSerializedBatchJobInstanceSpan(Map<String, String> serializedBatchJobInstanceSpan) {
    // putAll merges entries: after {a=1}, setting {a=2, b=3} leaves {a=2, b=3}. A null argument
    // throws NullPointerException.
    this.serializedBatchJobInstanceSpan.putAll(serializedBatchJobInstanceSpan);
  }
}
