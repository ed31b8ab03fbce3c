// Stand-in for the maker's query engine: orders the child's result by a computed key.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.ComparableGetter;

public class ComparableGetterSort extends SortNode {
  private ComparableGetterSort(NodeBase child, ComparableGetter getter, boolean ascending) {
    super(child, getter, ascending);
  }

  public static NodeBase create(NodeBase child, ComparableGetter getter, boolean ascending) {
    return new ComparableGetterSort(child, getter, ascending);
  }
}
