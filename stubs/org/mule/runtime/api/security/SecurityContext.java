// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.security;

import java.io.Serializable;

public interface SecurityContext extends Serializable {

  Authentication getAuthentication();
}
