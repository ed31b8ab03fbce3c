/*
 * Stand-in for the language workbench's collections runtime: map sequences, views of
 * java.util.Map objects that write through to them.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MapSequence {
  private MapSequence() {
  }

  /** A view of the map; null gives an empty, unmodifiable map sequence. */
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    return new View<K, V>(map == null ? Collections.<K, V>emptyMap() : map);
  }

  private static final class View<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V> {
    private final Map<K, V> map;

    View(Map<K, V> map) {
      this.map = map;
    }

    public Set<Map.Entry<K, V>> entrySet() {
      return map.entrySet();
    }

    @Override
    public V get(Object key) {
      return map.get(key);
    }

    @Override
    public V put(K key, V value) {
      return map.put(key, value);
    }

    @Override
    public boolean containsKey(Object key) {
      return map.containsKey(key);
    }

    @Override
    public V remove(Object key) {
      return map.remove(key);
    }

    @Override
    public int size() {
      return map.size();
    }

    @Override
    public boolean isEmpty() {
      return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
      return map.keySet();
    }

    @Override
    public Collection<V> values() {
      return map.values();
    }

    @Override
    public void clear() {
      map.clear();
    }

    public IListSequence<IMapping<K, V>> toListSequence() {
      List<IMapping<K, V>> list = new ArrayList<IMapping<K, V>>(map.size());
      for (Map.Entry<K, V> e : map.entrySet()) {
        final K key = e.getKey();
        final V value = e.getValue();
        list.add(new IMapping<K, V>() {
          public K key() {
            return key;
          }

          public V value() {
            return value;
          }
        });
      }
      return ListSequence.fromList(list);
    }
  }
}
