// Stand-in for the host runtime: a payload that writes itself to a stream.
package org.mule.runtime.core.api.message;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.runtime.core.api.event.CoreEvent;

@FunctionalInterface
public interface OutputHandler {

  void write(CoreEvent event, OutputStream out) throws IOException;
}
