/*
 * Stand-in for the language workbench's collections runtime: a map sequence, i.e. a view of a
 * java.util.Map (changes go to that map) with the extra operations that the generated code uses.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public interface IMapSequence<K, V> extends Map<K, V> {

  /** Removes the key's entry and returns its value (null if there was none). */
  default V removeKey(K key) {
    return remove(key);
  }

  /** A new list of the current key/value pairs, in the map's iteration order. */
  IListSequence<IMapping<K, V>> toListSequence();
}
