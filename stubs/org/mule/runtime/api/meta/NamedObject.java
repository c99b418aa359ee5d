// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.meta;

public interface NamedObject {

  String getName();
}
