// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.metadata;

import java.io.Serializable;

/**
 * A value together with its {@link DataType}.
 */
public final class TypedValue<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final T value;
  private final DataType dataType;

  public TypedValue(T value, DataType dataType) {
    this.value = value;
    this.dataType = dataType;
  }

  /**
   * @return the value typed by its own class
   */
  public static <T> TypedValue<T> of(T value) {
    return new TypedValue<>(value, DataType.fromObject(value));
  }

  public T getValue() {
    return value;
  }

  public DataType getDataType() {
    return dataType;
  }

  @Override
  public String toString() {
    return "TypedValue[" + value + ", " + dataType + "]";
  }
}
