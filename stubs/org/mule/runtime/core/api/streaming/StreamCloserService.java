// Stand-in for the host runtime: closes the streams that payloads hold.
package org.mule.runtime.core.api.streaming;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCloserService {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamCloserService.class);

  /**
   * Closes {@code stream} if it can be closed; anything else is left alone. A failure to close is logged.
   */
  public void closeStream(Object stream) {
    if (stream instanceof AutoCloseable) {
      try {
        ((AutoCloseable) stream).close();
      } catch (Exception e) {
        LOGGER.warn("Could not close stream {}", stream, e);
      }
    }
  }
}
