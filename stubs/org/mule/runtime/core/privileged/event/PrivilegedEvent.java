// Stand-in for the host runtime: an event that also carries logging variables.
package org.mule.runtime.core.privileged.event;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;

public interface PrivilegedEvent extends CoreEvent {

  /**
   * Empty when no logging variable was added.
   */
  Optional<Map<String, String>> getLoggingVariables();

  static Builder builder(EventContext context) {
    return new DefaultEventBuilder(context);
  }

  interface Builder extends CoreEvent.Builder {

    Builder addLoggingVariable(String key, String value);

    @Override
    PrivilegedEvent build();
  }
}
