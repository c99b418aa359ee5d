// Stand-in for the host runtime: runs processors on single events.
package org.mule.runtime.core.privileged.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;

public final class MessageProcessors {

  private MessageProcessors() {}

  /**
   * Runs {@code processor} on {@code event} and waits for its result.
   *
   * @return the resulting event, or null when the processor emits none
   * @throws MessagingException when the processor fails: the one it failed with, or one carrying the event with the error
   *         built from the failure
   */
  public static CoreEvent processToApply(CoreEvent event, ReactiveProcessor processor) throws MuleException {
    try {
      return Mono.just(event).transform(processor).block();
    } catch (Throwable t) {
      Throwable cause = Exceptions.unwrap(t);
      if (cause instanceof MessagingException) {
        throw (MessagingException) cause;
      }
      throw new MessagingException(CoreEvent.builder(event).error(ErrorBuilder.builder(cause).build()).build(), cause);
    }
  }
}
