// Stand-in for the maker's query engine: link is set.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkNotNull extends NodeBase {
  private final String name;

  public LinkNotNull(String name) { this.name = name; }

  public boolean matches(Entity e) { return e.getLink(name) != null; }
}
