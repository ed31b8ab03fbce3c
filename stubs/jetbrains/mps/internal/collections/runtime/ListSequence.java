/*
 * Stand-in for the language workbench's collections runtime: list sequences, views of
 * java.util.List objects that write through to them.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class ListSequence {
  private ListSequence() {
  }

  /** A view of the list; null gives an empty, unmodifiable list sequence. */
  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    return new View<T>(list == null ? Collections.<T>emptyList() : list);
  }

  /** Adds the values (if not null) to the list and returns a view of it. */
  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    IListSequence<T> seq = fromList(list);
    if (values != null) {
      seq.addSequence(values);
    }
    return seq;
  }

  /** A view of the iterable if it is a list, else a new list of its elements. */
  public static <T> IListSequence<T> fromIterable(Iterable<T> iterable) {
    if (iterable == null || iterable instanceof List) {
      return fromList((List<T>) iterable);
    }
    return fromList(Sequence.<T>snapshot(iterable));
  }

  private static final class View<T> extends AbstractList<T> implements IListSequence<T> {
    private final List<T> list;

    View(List<T> list) {
      this.list = list;
    }

    public T get(int index) {
      return list.get(index);
    }

    public int size() {
      return list.size();
    }

    @Override
    public boolean isEmpty() {
      return list.isEmpty();
    }

    @Override
    public T set(int index, T element) {
      return list.set(index, element);
    }

    @Override
    public void add(int index, T element) {
      list.add(index, element);
    }

    @Override
    public boolean add(T element) {
      return list.add(element);
    }

    @Override
    public T remove(int index) {
      return list.remove(index);
    }

    @Override
    public boolean remove(Object o) {
      return list.remove(o);
    }

    @Override
    public boolean contains(Object o) {
      return list.contains(o);
    }

    @Override
    public int indexOf(Object o) {
      return list.indexOf(o);
    }

    @Override
    public void clear() {
      list.clear();
    }

    @Override
    public Iterator<T> iterator() {
      return list.iterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
      return list.listIterator(index);
    }
  }
}
