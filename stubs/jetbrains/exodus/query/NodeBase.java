// Stand-in for the maker's query engine: a query tree node, evaluated in memory.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeBase {
  /** Whether the entity satisfies this node (sort nodes: their child). */
  public abstract boolean matches(Entity entity);

  /** Filters (and, for sort nodes, orders) the candidates. */
  public List<Entity> apply(List<Entity> candidates) {
    List<Entity> r = new ArrayList<>();
    for (Entity e : candidates) if (matches(e)) r.add(e);
    return r;
  }

  /** Equality of property values; numbers of different classes compare by value. */
  @SuppressWarnings("unchecked")
  static int compare(Comparable a, Comparable b) {
    if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
      if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      }
      return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }
    return a.compareTo(b);
  }

  static boolean equal(Comparable a, Comparable b) {
    if (a == null || b == null) return a == b;
    if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
    return a.equals(b);
  }
}
