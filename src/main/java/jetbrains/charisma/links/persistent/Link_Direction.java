package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/** One side of a link type: the prototype and whether it is the outward side. */
public class Link_Direction {
  private final Entity linkPrototype;
  /**
   * Boxed Boolean, the same type LinkImpl takes; LinkImpl treats null as the inward side.
   */
  private final Boolean outward;

  public Link_Direction(Entity linkPrototype, Boolean outward) {
    this.linkPrototype = linkPrototype;
    this.outward = outward;
  }

  public Entity linkPrototype() {
    return linkPrototype;
  }

  public Boolean outward() {
    return outward;
  }
}
