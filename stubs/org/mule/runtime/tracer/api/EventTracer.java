// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.tracer.api;

/**
 * Traces the processing of events as spans.
 */
public interface EventTracer<T> {

  /**
   * Ends the span that is current for the event.
   */
  void endCurrentSpan(T event);
}
