// Stand-in for the maker's query engine: a stable sort of the child's result by a key.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;
import java.util.List;

public abstract class SortNode extends NodeBase {
  private final NodeBase child;
  private final ComparableGetter getter;
  private final boolean ascending;

  protected SortNode(NodeBase child, ComparableGetter getter, boolean ascending) {
    this.child = child;
    this.getter = getter;
    this.ascending = ascending;
  }

  public boolean matches(Entity e) { return child == null || child.matches(e); }

  public List<Entity> apply(List<Entity> candidates) {
    List<Entity> r = child == null ? new ArrayList<>(candidates) : new ArrayList<>(child.apply(candidates));
    r.sort((a, b) -> {
      Comparable x = getter.select(a), y = getter.select(b);
      if (x == null || y == null) return x == y ? 0 : (x == null ? 1 : -1);
      int c = compare(x, y);
      return ascending ? c : -c;
    });
    return r;
  }
}
