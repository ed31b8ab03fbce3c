package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/** A link between two issues, seen from one of them. */
public interface Link {
  /**
   * The link type entity, whose role names getRole reads.
   */
  Entity getPrototype();

  /** The issue linked to. */
  Entity getTarget();

  /** The role name of the target as seen from the source ("depends on", "is required for"...). */
  String getRole();
}
