/*
 * Builds a batch exception whose static message names the job instance id and its owner job name.
 * The first throwable becomes the standard cause, and the second is kept separately for
 * getDerivate.
 */
package com.garletia.mule.runtime.module.batch.internal.exception;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.exception.BatchException;

public class BatchFailureHandlingException extends BatchException {

  private static final long serialVersionUID = -1843025760964954018L;

  private final Throwable derivate;

  /**
   * jobInstance must be non-null because its getters are called while the message is built. For id
   * 7 of job orders, the message reads "Exception found handling exception for instance 7 of batch
   * job orders".
   */
  public BatchFailureHandlingException(Throwable cause, Throwable exception, BatchJobInstance jobInstance) {
    super(createStaticMessage(format("Exception found handling exception for instance %s of batch job %s",
                                     jobInstance.getId(), jobInstance.getOwnerJobName())),
          cause, jobInstance);
    this.derivate = exception;
  }

  public Throwable getDerivate() {
    return derivate;
  }

}
