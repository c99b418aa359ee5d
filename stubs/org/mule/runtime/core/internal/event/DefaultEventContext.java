// Stand-in for the host runtime: a plain event context.
package org.mule.runtime.core.internal.event;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.privileged.event.BaseEventContext;

public final class DefaultEventContext implements BaseEventContext {

  private final String id;
  private final String serverId;
  private final ComponentLocation location;
  private final String correlationId;
  private final CompletableFuture<Void> success = new CompletableFuture<>();
  private final CompletableFuture<Void> termination;

  public DefaultEventContext(String id, String serverId, ComponentLocation location, String correlationId,
                             Optional<CompletableFuture<Void>> externalCompletion) {
    this.id = id;
    this.serverId = serverId;
    this.location = location;
    this.correlationId = correlationId != null ? correlationId : id;
    this.termination = externalCompletion.map(external -> CompletableFuture.allOf(success, external)).orElse(success);
  }

  @Override
  public String getId() {
    return id;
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
    success.complete(null);
  }

  @Override
  public boolean isTerminated() {
    return termination.isDone();
  }

  @Override
  public String toString() {
    return "EventContext{id=" + id + ", serverId=" + serverId + ", correlationId=" + correlationId + "}";
  }
}
