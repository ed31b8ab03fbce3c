/*
 * Stand-in for the language workbench's collections runtime: set sequences, views of
 * java.util.Set objects that write through to them.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class SetSequence {
  private SetSequence() {
  }

  /** A view of the set; null gives an empty, unmodifiable set sequence. */
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new View<T>(set == null ? Collections.<T>emptySet() : set);
  }

  /** Adds the values (if not null) to the set and returns a view of it. */
  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    ISetSequence<T> seq = fromSet(set);
    if (values != null) {
      seq.addSequence(values);
    }
    return seq;
  }

  @SafeVarargs
  public static <T> ISetSequence<T> fromSetAndArray(Set<T> set, T... values) {
    ISetSequence<T> seq = fromSet(set);
    Collections.addAll(seq, values);
    return seq;
  }

  private static final class View<T> extends AbstractSet<T> implements ISetSequence<T> {
    private final Set<T> set;

    View(Set<T> set) {
      this.set = set;
    }

    public Iterator<T> iterator() {
      return set.iterator();
    }

    public int size() {
      return set.size();
    }

    @Override
    public boolean isEmpty() {
      return set.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
      return set.contains(o);
    }

    @Override
    public boolean add(T element) {
      return set.add(element);
    }

    @Override
    public boolean remove(Object o) {
      return set.remove(o);
    }

    @Override
    public void clear() {
      set.clear();
    }
  }
}
