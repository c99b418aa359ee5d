// Stand-in for the host runtime: runs lifecycle phases on objects that have them.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.core.api.MuleContext;

public final class LifecycleUtils {

  private LifecycleUtils() {}

  /**
   * Injects {@code object} through {@code muleContext} (when {@code inject} and there is a context), then initialises it
   * if it is {@link Initialisable}. A null object is left alone.
   */
  public static void initialiseIfNeeded(Object object, boolean inject, MuleContext muleContext)
      throws InitialisationException {
    if (object == null) {
      return;
    }
    if (inject && muleContext != null) {
      muleContext.inject(object);
    }
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }
}
