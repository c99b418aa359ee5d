package com.garletia.mule.runtime.module.batch.api.extension.provider;

import static java.util.Collections.singleton;

import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;

import org.mule.runtime.api.meta.model.ExtensionModel;

/**
 * Builds the extension model of the batch module once, on first use.
 */
public final class BatchExtensionModelProvider {

  private static final String BATCH_EXTENSION_NAME = "Batch";

  private BatchExtensionModelProvider() {}

  /**
   * @return the batch extension model: its name and the error type it declares
   */
  public static ExtensionModel getExtensionModel() {
    return ModelHolder.MODEL;
  }

  /**
   * Loaded, and so the model built, only when {@link #getExtensionModel()} first reads it.
   */
  private static final class ModelHolder {

    private static final ExtensionModel MODEL =
        new ExtensionModel(BATCH_EXTENSION_NAME, singleton(BatchErrorTypes.BATCH_ERROR_TYPE));
  }
}
