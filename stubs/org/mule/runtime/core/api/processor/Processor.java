// Stand-in for the host runtime: a processor of one event at a time.
package org.mule.runtime.core.api.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

@FunctionalInterface
public interface Processor extends ReactiveProcessor {

  /**
   * @return the resulting event, or null for none
   */
  CoreEvent process(CoreEvent event) throws MuleException;

  /**
   * Runs {@link #process(CoreEvent)} on each event; a null result emits nothing, an exception fails the stream.
   */
  @Override
  default Publisher<CoreEvent> apply(Publisher<CoreEvent> publisher) {
    return Flux.from(publisher).handle((event, sink) -> {
      try {
        CoreEvent result = process(event);
        if (result != null) {
          sink.next(result);
        }
      } catch (MuleException e) {
        sink.error(e);
      }
    });
  }
}
