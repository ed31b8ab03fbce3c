/*
 * Stand-in for the language workbench's collections runtime: a predicate on elements, used by where, findFirst
 * and any.
 */
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
