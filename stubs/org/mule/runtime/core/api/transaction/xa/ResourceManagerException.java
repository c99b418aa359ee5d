// Stand-in for the host runtime: a failure of a transactional resource.
package org.mule.runtime.core.api.transaction.xa;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class ResourceManagerException extends MuleException {

  private static final long serialVersionUID = 1L;

  public ResourceManagerException(I18nMessage message) {
    super(message);
  }
}
