/*
 * Captures the parts of a CoreEvent that a batch job needs to rebuild events later: the
 * correlation id, the user variables with batch-internal ones removed, the originating location
 * and any logging variables. The static factory reads these from a live event, and asEventBuilder
 * later replays them into a builder under a fresh EventContext owned by the batch job's
 * MuleContext. Fields are final, but the variables map is held by reference, so whoever supplies
 * or reads it can still change what later builders receive.
 */
package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.batch.BatchProperties.ALL_INTERNAL_VARS;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.slf4j.Logger;

public class BatchEvent {

  private static final Logger LOGGER = getLogger(BatchEvent.class);

  /**
   * Only a PrivilegedEvent exposes logging variables; any other CoreEvent yields an empty
   * Optional, so asEventBuilder will later use a plain CoreEvent builder.
   */
  public static BatchEvent of(CoreEvent event) {
    Optional<Map<String, String>> loggingVariables = empty();
    if (event instanceof PrivilegedEvent) {
      loggingVariables = ((PrivilegedEvent) event).getLoggingVariables();
    }
    return new BatchEvent(event.getCorrelationId(),
                          extractVariables(event),
                          event.getContext().getOriginatingLocation(),
                          loggingVariables);
  }

  /**
   * Builds a new map from the event's variables, skipping every name in ALL_INTERNAL_VARS, so
   * internal batch state is never copied into the job's variables.
   */
  protected static Map<String, TypedValue<?>> extractVariables(CoreEvent event) {
    // Filter batch internal variables
    return event.getVariables().entrySet().stream()
        .filter(entry -> !ALL_INTERNAL_VARS.contains(entry.getKey()))
        .collect(toMap(Entry::getKey, entry -> {
          TypedValue<?> value = entry.getValue();
          // A streaming value is still kept in the result; the variable is only flagged with a
          // warning, once per such variable each time an event is captured.
          if (value.getValue() instanceof CursorProvider && LOGGER.isWarnEnabled()) {
            LOGGER.warn("Batch job is being created with variable {} which is a streaming value. "
                + "Streaming values are potentially large, and thus "
                + "should not be part of a batch variable but a batch record. "
                + "This is bad practice that will threaten the stability and performance of the application.",
                        entry.getKey());
          }
          return value;
        }));
  }

  private final String correlationId;
  private final Map<String, TypedValue<?>> variables;
  private final ComponentLocation componentLocation;
  private final Optional<Map<String, String>> loggingVariables;

  /**
   * Without logging variables the event is rebuilt with a plain CoreEvent builder.
   */
  public BatchEvent(String correlationId,
                    Map<String, TypedValue<?>> variables,
                    ComponentLocation componentLocation) {
    this(correlationId, variables, componentLocation, empty());
  }

  /**
   * Stores all arguments as given; loggingVariables must be a non-null Optional, because
   * asEventBuilder calls isPresent on it.
   */
  public BatchEvent(String correlationId,
                    Map<String, TypedValue<?>> variables,
                    ComponentLocation componentLocation,
                    Optional<Map<String, String>> loggingVariables) {
    this.correlationId = correlationId;
    this.variables = variables;
    this.componentLocation = componentLocation;
    this.loggingVariables = loggingVariables;
  }

  /**
   * Should use asEventBuilder(BatchJobAdapter batchJob, CompletableFuture<Void> externalCompletion) instead
   */
  @Deprecated
  public CoreEvent.Builder asEventBuilder(BatchJobAdapter batchJob) {
    // Passing null makes ofNullable yield an empty Optional, so the new context has no external
    // completion future.
    return asEventBuilder(batchJob, null);
  }

  /**
   * Each call creates a new EventContext from the job's MuleContext ids, the stored location and
   * correlation id, so events built from the same BatchEvent do not share a context. The builder
   * is returned unbuilt so the caller can add the message and other details.
   */
  public CoreEvent.Builder asEventBuilder(BatchJobAdapter batchJob, CompletableFuture<Void> externalCompletion) {
    EventContext context = EventContextFactory.create(batchJob.getMuleContext().getUniqueIdString(),
                                                      batchJob.getMuleContext().getId(),
                                                      componentLocation,
                                                      correlationId,
                                                      ofNullable(externalCompletion));
    CoreEvent.Builder eventBuilder;
    // The privileged builder is needed only to re-add logging variables; CoreEvent.builder has no
    // method for them.
    if (loggingVariables.isPresent()) {
      PrivilegedEvent.Builder builder = PrivilegedEvent.builder(context);
      loggingVariables.get().forEach((key, value) -> builder.addLoggingVariable(key, value));
      eventBuilder = builder;
    } else {
      eventBuilder = CoreEvent.builder(context);
    }
    // Variables are added as stored: a map {a=1, b=2} from the factory arrives without internal
    // names, but a map passed directly to a constructor is not filtered.
    variables.forEach(eventBuilder::addVariable);
    return eventBuilder;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  /**
   * Returns the stored map itself, not a copy; changes made through it appear in builders created
   * afterwards.
   */
  public Map<String, TypedValue<?>> getVariables() {
    return variables;
  }

  public ComponentLocation getComponentLocation() {
    return componentLocation;
  }

  public Optional<Map<String, String>> getLoggingVariables() {
    return loggingVariables;
  }
}
