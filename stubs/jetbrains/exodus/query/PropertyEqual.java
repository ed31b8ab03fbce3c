// Stand-in for the maker's query engine: property equals a value (null = property not set).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyEqual extends NodeBase {
  private final String name;
  private final Comparable value;

  public PropertyEqual(String name, Comparable value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity e) { return equal(e.getProperty(name), value); }
}
