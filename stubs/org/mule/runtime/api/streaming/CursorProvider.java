// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.streaming;

import java.io.IOException;
import java.io.InputStream;

/**
 * Marks a payload that gives repeatable access to a stream.
 */
public interface CursorProvider {

  /**
   * @return a new stream over the whole content, from its start
   */
  InputStream openCursor() throws IOException;
}
