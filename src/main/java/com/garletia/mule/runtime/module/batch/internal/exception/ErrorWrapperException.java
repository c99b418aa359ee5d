/*
 * Wraps a BatchError in a checked MuleException so it can be thrown and later recovered through
 * getError. No message or cause is set.
 */
package com.garletia.mule.runtime.module.batch.internal.exception;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import org.mule.runtime.api.exception.MuleException;

public class ErrorWrapperException extends MuleException {

  private final BatchError error;

  public ErrorWrapperException(BatchError error) {
    this.error = error;
  }

  public BatchError getError() {
    return error;
  }
}
