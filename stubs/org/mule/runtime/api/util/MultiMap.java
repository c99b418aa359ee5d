// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map holding, for each key, the list of values put under it in the order they were put.
 */
public class MultiMap<K, V> {

  private final Map<K, List<V>> values = new LinkedHashMap<>();

  public void put(K key, V value) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /**
   * @return the number of values held, under all keys
   */
  public int size() {
    return values.values().stream().mapToInt(List::size).sum();
  }

  /**
   * @return a copy with the list of values of each key
   */
  public Map<K, List<V>> toListValuesMap() {
    Map<K, List<V>> copy = new LinkedHashMap<>();
    values.forEach((key, list) -> copy.put(key, new ArrayList<>(list)));
    return copy;
  }
}
