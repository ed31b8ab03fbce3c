// Stand-in for the maker's query engine: orders the child's result by a property (unset values last).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.ComparableGetter;

public class SortByProperty extends SortNode {
  public SortByProperty(NodeBase child, final String propertyName, boolean ascending) {
    super(child, e -> e.getProperty(propertyName), ascending);
  }

  SortByProperty(NodeBase child, ComparableGetter getter, boolean ascending) {
    super(child, getter, ascending);
  }
}
