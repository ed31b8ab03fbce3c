// Stand-in for the maker's query engine: disjunction.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class Or extends NodeBase {
  private final NodeBase left, right;

  public Or(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity e) { return left.matches(e) || right.matches(e); }
}
