// Stand-in for the host runtime: builds the immutable events of CoreEvent and PrivilegedEvent.
package org.mule.runtime.core.internal.event;

import static java.util.Collections.unmodifiableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

/**
 * Collects an event's parts, either from scratch or copied from an existing event. build() takes
 * unmodifiable copies of the variables and logging variables, so later changes to the builder do
 * not reach events already built. variables() replaces the whole map, while addVariable() adds or
 * overwrites one key. Logging variables stay an empty Optional unless at least one was added or
 * copied.
 */
public final class DefaultEventBuilder implements PrivilegedEvent.Builder {

  private final EventContext context;
  private Message message;
  private final Map<String, TypedValue<?>> variables = new LinkedHashMap<>();
  private Error error;
  private SecurityContext securityContext;
  private final Map<String, String> loggingVariables = new LinkedHashMap<>();

  public DefaultEventBuilder(EventContext context) {
    this.context = context;
  }

  public DefaultEventBuilder(CoreEvent event) {
    this.context = event.getContext();
    this.message = event.getMessage();
    this.variables.putAll(event.getVariables());
    this.error = event.getError().orElse(null);
    this.securityContext = event.getSecurityContext();
    if (event instanceof PrivilegedEvent) {
      ((PrivilegedEvent) event).getLoggingVariables().ifPresent(loggingVariables::putAll);
    }
  }

  @Override
  public PrivilegedEvent.Builder message(Message message) {
    this.message = message;
    return this;
  }

  @Override
  public PrivilegedEvent.Builder variables(Map<String, ? extends TypedValue<?>> variables) {
    this.variables.clear();
    this.variables.putAll(variables);
    return this;
  }

  @Override
  public PrivilegedEvent.Builder addVariable(String key, TypedValue<?> value) {
    variables.put(key, value);
    return this;
  }

  @Override
  public PrivilegedEvent.Builder error(Error error) {
    this.error = error;
    return this;
  }

  @Override
  public PrivilegedEvent.Builder securityContext(SecurityContext securityContext) {
    this.securityContext = securityContext;
    return this;
  }

  @Override
  public PrivilegedEvent.Builder addLoggingVariable(String key, String value) {
    loggingVariables.put(key, value);
    return this;
  }

  @Override
  public PrivilegedEvent build() {
    return new Event(context, message, unmodifiableMap(new LinkedHashMap<>(variables)), error, securityContext,
                     loggingVariables.isEmpty() ? Optional.empty()
                         : Optional.of(unmodifiableMap(new LinkedHashMap<>(loggingVariables))));
  }

  private static final class Event implements PrivilegedEvent {

    private final EventContext context;
    private final Message message;
    private final Map<String, TypedValue<?>> variables;
    private final Error error;
    private final SecurityContext securityContext;
    private final Optional<Map<String, String>> loggingVariables;

    private Event(EventContext context, Message message, Map<String, TypedValue<?>> variables, Error error,
                  SecurityContext securityContext, Optional<Map<String, String>> loggingVariables) {
      this.context = context;
      this.message = message;
      this.variables = variables;
      this.error = error;
      this.securityContext = securityContext;
      this.loggingVariables = loggingVariables;
    }

    @Override
    public EventContext getContext() {
      return context;
    }

    @Override
    public Message getMessage() {
      return message;
    }

    @Override
    public Map<String, TypedValue<?>> getVariables() {
      return variables;
    }

    @Override
    public Optional<Error> getError() {
      return Optional.ofNullable(error);
    }

    @Override
    public SecurityContext getSecurityContext() {
      return securityContext;
    }

    @Override
    public String getCorrelationId() {
      return context != null ? context.getCorrelationId() : null;
    }

    @Override
    public Optional<Map<String, String>> getLoggingVariables() {
      return loggingVariables;
    }
  }
}
