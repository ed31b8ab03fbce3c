/*
 * Stand-in for the language workbench's collections runtime: a list sequence, i.e. a view of a
 * java.util.List (changes go to that list) with the sequence operations and the list changes that
 * the generated code uses.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

public interface IListSequence<T> extends List<T>, ISequence<T> {

  /** Appends the element and returns it. */
  default T addElement(T element) {
    add(element);
    return element;
  }

  default IListSequence<T> addSequence(Iterable<? extends T> elements) {
    if (elements != null) {
      for (T t : Sequence.snapshot(elements)) {
        add(t);
      }
    }
    return this;
  }

  /** Removes one occurrence of each of the given elements. */
  default IListSequence<T> removeSequence(Iterable<? extends T> elements) {
    if (elements != null) {
      for (T t : Sequence.snapshot(elements)) {
        remove(t);
      }
    }
    return this;
  }

  /** A new list with the elements in reverse order. */
  default IListSequence<T> reversedList() {
    IListSequence<T> copy = toListSequence();
    java.util.Collections.reverse(copy);
    return copy;
  }
}
