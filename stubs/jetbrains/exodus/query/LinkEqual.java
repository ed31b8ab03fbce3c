// Stand-in for the maker's query engine: link points to the entity (null = link not set).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends NodeBase {
  private final String name;
  private final Entity to;

  public LinkEqual(String name, Entity to) {
    this.name = name;
    this.to = to;
  }

  public boolean matches(Entity e) {
    if (to == null) return e.getLink(name) == null;
    for (Entity t : e.getLinks(name)) if (t.getId().equals(to.getId())) return true;
    return false;
  }
}
