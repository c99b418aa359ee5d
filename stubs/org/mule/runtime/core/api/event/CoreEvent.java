// Stand-in for the host runtime: the event that processors receive and produce.
package org.mule.runtime.core.api.event;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;

/**
 * An immutable event: its message, variables, error, security context and context.
 */
public interface CoreEvent {

  EventContext getContext();

  Message getMessage();

  Map<String, TypedValue<?>> getVariables();

  Optional<Error> getError();

  SecurityContext getSecurityContext();

  /**
   * The correlation id of the event's context, null when the event has no context.
   */
  String getCorrelationId();

  static Builder builder(EventContext context) {
    return new DefaultEventBuilder(context);
  }

  /**
   * A builder starting from everything the given event carries.
   */
  static Builder builder(CoreEvent event) {
    return new DefaultEventBuilder(event);
  }

  interface Builder {

    Builder message(Message message);

    Builder variables(Map<String, ? extends TypedValue<?>> variables);

    Builder addVariable(String key, TypedValue<?> value);

    Builder error(Error error);

    Builder securityContext(SecurityContext securityContext);

    CoreEvent build();
  }
}
