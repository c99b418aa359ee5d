// Stand-in for the host runtime: creates event contexts.
package org.mule.runtime.core.api.event;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.privileged.event.BaseEventContext;

public interface EventContextFactory {

  /**
   * @param id                 the context id
   * @param serverId           the id of the server (context) the event is processed in; not kept by this stand-in
   * @param location           where the event originates
   * @param correlationId      the correlation id, or null to correlate by the context id
   * @param externalCompletion completes when whoever created the event is done with it; not kept by this stand-in,
   *                           where nothing waits for a context to end
   */
  static BaseEventContext create(String id, String serverId, ComponentLocation location, String correlationId,
                                 Optional<CompletableFuture<Void>> externalCompletion) {
    return new DefaultEventContext(id, location, correlationId);
  }
}
