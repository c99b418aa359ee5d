// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
