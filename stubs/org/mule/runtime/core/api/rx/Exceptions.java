// Stand-in for the host runtime: turns failures coming out of reactive streams into MuleExceptions.
package org.mule.runtime.core.api.rx;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;

public final class Exceptions {

  private Exceptions() {}

  /**
   * Unwraps what the reactive stream wrapped; a MuleException comes back as it is, anything else wrapped in a
   * {@link DefaultMuleException}.
   */
  public static MuleException rxExceptionToMuleException(Throwable throwable) {
    Throwable unwrapped = reactor.core.Exceptions.unwrap(throwable);
    return unwrapped instanceof MuleException ? (MuleException) unwrapped : new DefaultMuleException(unwrapped);
  }
}
