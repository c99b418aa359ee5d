// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.message;

import java.io.Serializable;

/**
 * The kind of an error: an identifier within a namespace, and optionally a more general parent kind.
 */
public interface ErrorType extends Serializable {

  String getIdentifier();

  String getNamespace();

  ErrorType getParentErrorType();
}
