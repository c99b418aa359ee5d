/*
 * Holds one shared batch extension model built in a static initializer. The JVM's class
 * initialization builds it exactly once, even when several threads ask at the same time, and every
 * caller gets that same instance.
 */
package com.garletia.mule.runtime.module.batch.api.extension.provider;

import static java.util.Collections.singleton;

import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;

import org.mule.runtime.api.meta.model.ExtensionModel;

/**
 * Builds the extension model of the batch module once, on first use.
 */
public final class BatchExtensionModelProvider {

  /**
   * Built when this class is loaded, which {@link #getExtensionModel()} is the first to make happen.
   */
  private static final ExtensionModel MODEL = new ExtensionModel("Batch", singleton(BatchErrorTypes.BATCH_ERROR_TYPE));

  private BatchExtensionModelProvider() {}

  /**
   * @return the batch extension model: its name and the error type it declares
   */
  public static ExtensionModel getExtensionModel() {
    return MODEL;
  }
}
