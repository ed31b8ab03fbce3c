// Stand-in for the maker's data structures: a copy-on-write sorted map. Readers get immutable
// snapshots (beginRead); a writer changes a copy (beginWrite) and publishes it with endWrite.
package jetbrains.exodus.core.dataStructures.persistent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class Persistent23TreeMap<K extends Comparable<K>, V> {
  private final AtomicReference<TreeMap<K, V>> root = new AtomicReference<>(new TreeMap<>());

  public ImmutableMap<K, V> beginRead() { return new ImmutableMap<>(root.get()); }

  public MutableMap<K, V> beginWrite() { return new MutableMap<>(this, root.get()); }

  public static class ImmutableMap<K extends Comparable<K>, V> implements Iterable<Map.Entry<K, V>> {
    final TreeMap<K, V> map;

    ImmutableMap(TreeMap<K, V> map) { this.map = map; }

    public V get(K key) { return map.get(key); }
    public boolean containsKey(K key) { return map.containsKey(key); }
    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }

    public Iterator<Map.Entry<K, V>> iterator() {
      List<Map.Entry<K, V>> l = new ArrayList<>();
      for (Map.Entry<K, V> e : map.entrySet()) l.add(new AbstractMap.SimpleImmutableEntry<>(e));
      return Collections.unmodifiableList(l).iterator();
    }
  }

  public static class MutableMap<K extends Comparable<K>, V> extends ImmutableMap<K, V> {
    private final Persistent23TreeMap<K, V> owner;
    private final TreeMap<K, V> base;

    MutableMap(Persistent23TreeMap<K, V> owner, TreeMap<K, V> base) {
      // Each writer copies the whole map in this stub; the real 2-3 tree shares unchanged nodes
      // instead.
      super(new TreeMap<>(base));
      this.owner = owner;
      this.base = base;
    }

    public void put(K key, V value) { map.put(key, value); }
    public V remove(K key) { return map.remove(key); }
    public void clear() { map.clear(); }

    /** Publishes the changes; false if another writer published since beginWrite. */
    public boolean endWrite() { return owner.root.compareAndSet(base, map); }
  }
}
