// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.lifecycle;

/**
 * Called by the registry after stop, to release what the object holds.
 */
public interface Disposable {

  void dispose();
}
