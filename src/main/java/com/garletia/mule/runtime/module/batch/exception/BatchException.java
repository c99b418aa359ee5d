package com.garletia.mule.runtime.module.batch.exception;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * Base class for batch job related exceptions
 */
public class BatchException extends MuleException {

  private static final long serialVersionUID = 8639008514962762451L;

  /**
   * The batch job instance that caused this exception
   */
  private final transient BatchJobInstance jobInstance;

  /**
   * Constructs a new exception with the specified detail message.
   *
   * @param message     a message which might be added to the error context
   * @param jobInstance the batch job instance that caused this exception
   */
  public BatchException(I18nMessage message, BatchJobInstance jobInstance) {
    super(message);
    this.jobInstance = jobInstance;
  }

  /**
   * Constructs an exception with both a message and a cause, keeping the job instance alongside
   * them.
   */
  public BatchException(I18nMessage message, Throwable cause, BatchJobInstance jobInstance) {
    super(message, cause);
    this.jobInstance = jobInstance;
  }

  /**
   * Constructs a new exception caused by the specified exception.
   *
   * @param cause The exception that causes this exception to be thrown
   */
  public BatchException(Throwable cause, BatchJobInstance jobInstance) {
    super(cause);
    this.jobInstance = jobInstance;
  }

  /**
   * The job instance is transient, so it is not written when the exception is serialized. This
   * returns null after deserialization, and also when null was passed to the constructor.
   */
  public BatchJobInstance getJobInstance() {
    return jobInstance;
  }
}
