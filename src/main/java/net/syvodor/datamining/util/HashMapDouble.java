package net.syvodor.datamining.util;

import java.util.HashMap;

/**
 * A map from keys to doubles that answers a fixed default value for absent keys.
 */
public class HashMapDouble<K> {

  private final HashMap<K, Double> map;
  private final double defaultValue;

  public HashMapDouble(int initialCapacity, double defaultValue) {
    this.map = new HashMap<K, Double>(initialCapacity);
    this.defaultValue = defaultValue;
  }

  public void put(K key, double value) {
    map.put(key, value);
  }

  public double get(Object key) {
    Double value = map.get(key);
    // put never stores null, so null here means absent. containsKey tells a stored value equal to
    // the default from an absent key.
    return value == null ? defaultValue : value;
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public double defaultValue() {
    return defaultValue;
  }

  public int size() {
    return map.size();
  }
}
