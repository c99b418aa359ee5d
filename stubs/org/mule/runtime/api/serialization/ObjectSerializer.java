// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.serialization;

/**
 * Turns objects into bytes and back.
 */
public interface ObjectSerializer {

  byte[] serialize(Object object);

  <T> T deserialize(byte[] bytes);
}
