// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.alert;

public interface AlertingSupport {

  void triggerAlert(String alertName, Object alertData);
}
