/*
 * Exposes the batch module's extension model to the runtime through the
 * RuntimeExtensionModelProvider contract.
 */
package com.garletia.mule.runtime.module.batch.api.extension;

import com.garletia.mule.runtime.module.batch.api.extension.provider.BatchExtensionModelProvider;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider;

/**
 * Provides the runtime definition of the batch module
 */
@NoInstantiate
public class BatchRuntimeExtensionModelProvider implements RuntimeExtensionModelProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  public ExtensionModel createExtensionModel() {
    // Holds no state: every call goes to the static getter, so how the model is built or reused is
    // decided there.
    return BatchExtensionModelProvider.getExtensionModel();
  }
}
