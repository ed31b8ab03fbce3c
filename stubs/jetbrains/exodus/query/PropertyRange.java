// Stand-in for the maker's query engine: property within [min, max].
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyRange extends NodeBase {
  private final String name;
  private final Comparable min, max;

  public PropertyRange(String name, Comparable min, Comparable max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  public boolean matches(Entity e) {
    Comparable v = e.getProperty(name);
    return v != null && (min == null || compare(v, min) >= 0) && (max == null || compare(v, max) <= 0);
  }
}
