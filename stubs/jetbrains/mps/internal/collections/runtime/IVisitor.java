/*
 * Stand-in for the language workbench's collections runtime: an action run on each element by visitAll.
 */
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
