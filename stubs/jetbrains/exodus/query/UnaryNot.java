// Stand-in for the maker's query engine: negation.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class UnaryNot extends NodeBase {
  private final NodeBase child;

  public UnaryNot(NodeBase child) { this.child = child; }

  public boolean matches(Entity e) { return !child.matches(e); }
}
