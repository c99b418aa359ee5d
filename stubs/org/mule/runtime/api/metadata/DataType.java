// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.metadata;

import java.io.InputStream;
import java.io.Serializable;

import org.mule.runtime.api.streaming.CursorProvider;

/**
 * The Java type of a value.
 */
public final class DataType implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Class<?> type;

  private DataType(Class<?> type) {
    this.type = type;
  }

  /**
   * @return the data type of the value's class, or of {@link Object} for null
   */
  public static DataType fromObject(Object value) {
    return new DataType(value == null ? Object.class : value.getClass());
  }

  /**
   * @return whether a value of this type is a stream that can be consumed: an {@link InputStream} or a
   *         {@link CursorProvider}
   */
  public boolean isStreamType() {
    return InputStream.class.isAssignableFrom(type) || CursorProvider.class.isAssignableFrom(type);
  }

  @Override
  public String toString() {
    return "DataType[" + type.getName() + "]";
  }
}
