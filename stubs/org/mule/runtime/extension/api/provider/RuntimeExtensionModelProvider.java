// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.extension.api.provider;

import org.mule.runtime.api.meta.model.ExtensionModel;

/**
 * Gives the runtime the model of an extension it ships.
 */
public interface RuntimeExtensionModelProvider {

  ExtensionModel createExtensionModel();
}
