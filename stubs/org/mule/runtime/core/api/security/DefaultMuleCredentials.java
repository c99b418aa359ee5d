// Stand-in for the host runtime: a user name and password.
package org.mule.runtime.core.api.security;

public final class DefaultMuleCredentials {

  private final String username;
  private final char[] password;

  public DefaultMuleCredentials(String username, char[] password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public char[] getPassword() {
    return password;
  }
}
