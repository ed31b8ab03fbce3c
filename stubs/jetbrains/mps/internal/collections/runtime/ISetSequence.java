/*
 * Stand-in for the language workbench's collections runtime: a set sequence, i.e. a view of a
 * java.util.Set (changes go to that set) with the sequence operations and the set changes that the
 * generated code uses.
 */
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public interface ISetSequence<T> extends Set<T>, ISequence<T> {

  /** Adds the element and returns it. */
  default T addElement(T element) {
    add(element);
    return element;
  }

  /** Removes the element and returns it. */
  default T removeElement(T element) {
    remove(element);
    return element;
  }

  default ISetSequence<T> addSequence(Iterable<? extends T> elements) {
    if (elements != null) {
      for (T t : Sequence.snapshot(elements)) {
        add(t);
      }
    }
    return this;
  }

  default ISetSequence<T> removeSequence(Iterable<? extends T> elements) {
    if (elements != null) {
      for (T t : Sequence.snapshot(elements)) {
        remove(t);
      }
    }
    return this;
  }
}
