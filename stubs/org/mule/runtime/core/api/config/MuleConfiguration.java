// Stand-in for the host runtime: the configuration of an application.
package org.mule.runtime.core.api.config;

/**
 * Only the application id is kept here, whereas the host's MuleConfiguration is an interface
 * carrying many more settings.
 */
public class MuleConfiguration {

  private final String id;

  public MuleConfiguration(String id) {
    this.id = id;
  }

  /**
   * The id of the application.
   */
  public String getId() {
    return id;
  }
}
