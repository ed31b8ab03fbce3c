/*
 * Stand-in for the language workbench's collections runtime: a function from an element to a value, used by
 * ISequence.select and ISequence.sort.
 */
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
