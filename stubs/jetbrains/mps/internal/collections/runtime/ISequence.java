/*
 * Stand-in for the language workbench's collections runtime: a re-iterable sequence with the
 * query operations that the generated code chains. where, select, skip, take, concat and sort are
 * lazy: they are evaluated anew on each iteration, over the current content of the source.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public interface ISequence<T> extends Iterable<T> {

  boolean isEmpty();

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default int count() {
    int n = 0;
    for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }

  /** The last element, or null if there is none. */
  default T last() {
    T last = null;
    for (T t : this) {
      last = t;
    }
    return last;
  }

  /** The first element accepted by the filter, or null. */
  default T findFirst(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return t;
      }
    }
    return null;
  }

  default boolean any(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return true;
      }
    }
    return false;
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  default ISequence<T> where(final IWhereFilter<? super T> filter) {
    final ISequence<T> source = this;
    return new Sequence.Lazy<T>(() -> new Iterator<T>() {
      private final Iterator<T> it = source.iterator();
      private T next;
      private boolean ready;

      public boolean hasNext() {
        while (!ready && it.hasNext()) {
          T t = it.next();
          if (filter.accept(t)) {
            next = t;
            ready = true;
          }
        }
        return ready;
      }

      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        ready = false;
        T t = next;
        next = null;
        return t;
      }
    });
  }

  default <U> ISequence<U> select(final ISelector<? super T, ? extends U> selector) {
    final ISequence<T> source = this;
    return new Sequence.Lazy<U>(() -> new Iterator<U>() {
      private final Iterator<T> it = source.iterator();

      public boolean hasNext() {
        return it.hasNext();
      }

      public U next() {
        return selector.select(it.next());
      }
    });
  }

  /** All but the first n elements. */
  default ISequence<T> skip(final int n) {
    final ISequence<T> source = this;
    return new Sequence.Lazy<T>(() -> {
      Iterator<T> it = source.iterator();
      for (int i = 0; i < n && it.hasNext(); i++) {
        it.next();
      }
      return it;
    });
  }

  /** At most the first n elements. */
  default ISequence<T> take(final int n) {
    final ISequence<T> source = this;
    return new Sequence.Lazy<T>(() -> new Iterator<T>() {
      private final Iterator<T> it = source.iterator();
      private int left = n;

      public boolean hasNext() {
        return left > 0 && it.hasNext();
      }

      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        left--;
        return it.next();
      }
    });
  }

  /** This sequence's elements followed by the other's. */
  default ISequence<T> concat(final Iterable<? extends T> other) {
    final ISequence<T> source = this;
    return new Sequence.Lazy<T>(() -> new Iterator<T>() {
      private Iterator<? extends T> it = source.iterator();
      private boolean second;

      public boolean hasNext() {
        if (!it.hasNext() && !second) {
          second = true;
          it = other == null ? Sequence.<T>emptyIterator() : other.iterator();
        }
        return it.hasNext();
      }

      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return it.next();
      }
    });
  }

  /**
   * The elements ordered by the key that the selector gives (a stable sort; null keys first),
   * ascending or descending.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  default ISequence<T> sort(final ISelector<? super T, ? extends Comparable<?>> key, final boolean ascending) {
    final ISequence<T> source = this;
    return new Sequence.Lazy<T>(() -> {
      List<T> list = new ArrayList<T>();
      for (T t : source) {
        list.add(t);
      }
      Comparator<T> byKey = Comparator.comparing(t -> (Comparable) key.select(t), Comparator.nullsFirst(Comparator.naturalOrder()));
      list.sort(ascending ? byKey : byKey.reversed());
      return list.iterator();
    });
  }

  /** A new list holding the current elements. */
  default IListSequence<T> toListSequence() {
    List<T> list = new ArrayList<T>();
    for (T t : this) {
      list.add(t);
    }
    return ListSequence.fromList(list);
  }

  default List<T> toList() {
    return toListSequence();
  }
}
