/*
 * Defines a BATCH error type in the core namespace whose parent is the core ANY handleable type,
 * so it sits beneath ANY in the error hierarchy.
 */
package com.garletia.mule.runtime.module.batch.internal;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.error.ErrorTypeBuilder;
import org.mule.runtime.core.api.error.Errors;

public final class BatchErrorTypes {

  public static final String BATCH_IDENTIFIER = "BATCH";

  public static final ErrorType BATCH_ERROR_TYPE = ErrorTypeBuilder.builder()
      .namespace(Errors.CORE_NAMESPACE_NAME)
      .identifier(BATCH_IDENTIFIER)
      .parentErrorType(ErrorTypeBuilder.builder()
          .namespace(Errors.ComponentIdentifiers.Handleable.ANY.getNamespace())
          .identifier(Errors.ComponentIdentifiers.Handleable.ANY.getName())
          .build())
      .build();

  /**
   * Holds constants only; the private constructor prevents instantiation.
   */
  private BatchErrorTypes() {}
}
