// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable {
}
