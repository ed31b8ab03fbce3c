/*
 * Stand-in for the language workbench's collections runtime: the entry point that turns an
 * iterable into a lazy sequence (a view: iterating it iterates the source anew each time).
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Sequence {
  private Sequence() {
  }

  /** The iterable as a sequence; null gives an empty sequence. */
  public static <T> ISequence<T> fromIterable(Iterable<T> iterable) {
    if (iterable instanceof ISequence) {
      return (ISequence<T>) iterable;
    }
    return new Lazy<T>(iterable == null ? Collections.<T>emptyList() : iterable);
  }

  public static <T> ISequence<T> singleton(T element) {
    return new Lazy<T>(Collections.singletonList(element));
  }

  static <T> Iterator<T> emptyIterator() {
    return Collections.<T>emptyList().iterator();
  }

  /** A copy of the elements, so that a collection can be changed while "iterating" itself. */
  static <T> List<T> snapshot(Iterable<? extends T> elements) {
    List<T> list = new ArrayList<T>();
    for (T t : elements) {
      list.add(t);
    }
    return list;
  }

  /** A sequence over an iterable (or over a function that makes a fresh iterator). */
  static final class Lazy<T> implements ISequence<T> {
    private final Iterable<T> source;

    Lazy(Iterable<T> source) {
      this.source = source;
    }

    public Iterator<T> iterator() {
      return source.iterator();
    }

    public boolean isEmpty() {
      return !iterator().hasNext();
    }

    @Override
    public String toString() {
      return toListSequence().toString();
    }
  }
}
