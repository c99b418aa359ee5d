// Stand-in for the host runtime: a plain event context.
package org.mule.runtime.core.internal.event;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.privileged.event.BaseEventContext;

public final class DefaultEventContext implements BaseEventContext {

  private final ComponentLocation location;
  private final String correlationId;
  private final CompletableFuture<Void> success = new CompletableFuture<>();

  public DefaultEventContext(String id, ComponentLocation location, String correlationId) {
    this.location = location;
    this.correlationId = correlationId != null ? correlationId : id;
  }

  @Override
  public String getCorrelationId() {
    return correlationId;
  }

  @Override
  public ComponentLocation getOriginatingLocation() {
    return location;
  }

  @Override
  public void success() {
    // This only completes a private future that nothing reads, while the host's context also runs
    // the callbacks that wait for the event to complete.
    success.complete(null);
  }
}
