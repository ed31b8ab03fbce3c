// Stand-in for the maker's query engine: some target of the link (of the given type) matches the node.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinksEqualDecorator extends NodeBase {
  private final String linkName;
  private final NodeBase decorated;
  private final String decoratedEntityType;

  public LinksEqualDecorator(String linkName, NodeBase decorated, String decoratedEntityType) {
    this.linkName = linkName;
    this.decorated = decorated;
    this.decoratedEntityType = decoratedEntityType;
  }

  public boolean matches(Entity e) {
    for (Entity t : e.getLinks(linkName)) {
      if (TypeCheck.isInstance(t, decoratedEntityType) && decorated.matches(t)) return true;
    }
    return false;
  }
}
