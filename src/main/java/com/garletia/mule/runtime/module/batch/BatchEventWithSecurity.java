/*
 * Extends BatchEvent with the source event's security context, held as an Optional so callers
 * never see null.
 */
package com.garletia.mule.runtime.module.batch;

import static java.util.Optional.empty;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

public class BatchEventWithSecurity extends BatchEvent {

  /**
   * Assigned only in the constructor; empty when the event carried no security context.
   */
  private Optional<SecurityContext> securityContext;

  public Optional<SecurityContext> getSecurityContext() {
    return securityContext;
  }

  /**
   * Repeats the steps of BatchEvent.of rather than calling it, because that factory returns a
   * plain BatchEvent.
   */
  public static BatchEventWithSecurity of(CoreEvent event) {
    Optional<Map<String, String>> loggingVariables = empty();
    if (event instanceof PrivilegedEvent) {
      loggingVariables = ((PrivilegedEvent) event).getLoggingVariables();
    }
    return new BatchEventWithSecurity(event.getCorrelationId(),
                          extractVariables(event),
                          event.getContext().getOriginatingLocation(),
                          loggingVariables,
                                      event.getSecurityContext());
  }

  public BatchEventWithSecurity(String correlationId,
                    Map<String, TypedValue<?>> variables,
                    ComponentLocation componentLocation,
                                Optional<Map<String, String>> loggingVariables, SecurityContext securityContext) {
    super(correlationId, variables, componentLocation, loggingVariables);
    // A null context becomes an empty Optional.
    if (securityContext == null) {
      this.securityContext = empty();
    } else {
      this.securityContext = Optional.of(securityContext);
    }
  }
}
