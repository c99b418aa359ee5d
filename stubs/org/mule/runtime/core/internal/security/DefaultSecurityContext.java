// Stand-in for the host runtime: the security context of an event, holding its authentication.
package org.mule.runtime.core.internal.security;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;

public final class DefaultSecurityContext implements SecurityContext {

  private static final long serialVersionUID = 1L;

  private final Authentication authentication;

  public DefaultSecurityContext(Authentication authentication) {
    this.authentication = authentication;
  }

  @Override
  public Authentication getAuthentication() {
    return authentication;
  }
}
