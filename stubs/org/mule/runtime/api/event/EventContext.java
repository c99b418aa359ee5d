// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.event;

import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * The context an event runs in: its correlation id and the location of the component that started it.
 */
public interface EventContext {

  String getCorrelationId();

  ComponentLocation getOriginatingLocation();
}
