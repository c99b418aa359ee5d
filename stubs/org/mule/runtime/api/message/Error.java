// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.message;

import java.io.Serializable;
import java.util.List;

/**
 * An error raised while processing an event.
 */
public interface Error extends Serializable {

  String getDescription();

  String getDetailedDescription();

  String getFailingComponent();

  String getDslSource();

  ErrorType getErrorType();

  Throwable getCause();

  Message getErrorMessage();

  List<Error> getChildErrors();
}
