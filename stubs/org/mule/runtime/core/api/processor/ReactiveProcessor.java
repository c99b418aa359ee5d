// Stand-in for the host runtime: a processor of a stream of events.
package org.mule.runtime.core.api.processor;

import java.util.function.Function;

import org.mule.runtime.core.api.event.CoreEvent;
import org.reactivestreams.Publisher;

@FunctionalInterface
public interface ReactiveProcessor extends Function<Publisher<CoreEvent>, Publisher<CoreEvent>> {
}
