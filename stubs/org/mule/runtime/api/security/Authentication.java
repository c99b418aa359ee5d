// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.security;

import java.io.Serializable;
import java.util.Map;

/**
 * Who is authenticated (the principal), the credentials they proved it with, and extra properties.
 */
public interface Authentication extends Serializable {

  Object getPrincipal();

  Object getCredentials();

  Map<String, Object> getProperties();
}
