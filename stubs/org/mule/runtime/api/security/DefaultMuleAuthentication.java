// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.security;

import java.util.Map;

import org.mule.runtime.core.api.security.DefaultMuleCredentials;

/**
 * An authentication by user name and password: the principal is the user name, the credentials the password as a String.
 */
public final class DefaultMuleAuthentication implements Authentication {

  private static final long serialVersionUID = 1L;

  private final String principal;
  private final String credentials;
  private final Map<String, Object> properties;

  public DefaultMuleAuthentication(DefaultMuleCredentials credentials) {
    this(credentials.getUsername(), new String(credentials.getPassword()), null);
  }

  private DefaultMuleAuthentication(String principal, String credentials, Map<String, Object> properties) {
    this.principal = principal;
    this.credentials = credentials;
    this.properties = properties;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }

  @Override
  public Object getCredentials() {
    return credentials;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * @return a copy of this authentication holding the given properties
   */
  public DefaultMuleAuthentication setProperties(Map<String, Object> properties) {
    return new DefaultMuleAuthentication(principal, credentials, properties);
  }
}
