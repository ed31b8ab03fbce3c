// Stand-in for the maker's typed-persistence layer: reading links (null-safe).
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public final class AssociationSemantics {
  private AssociationSemantics() {}

  @SuppressWarnings("unchecked")
  public static <T extends Entity> T getToOne(Entity e, String linkName) {
    return e == null ? null : (T) e.getLink(linkName);
  }

  public static EntityIterable getToMany(Entity e, String linkName) {
    return e == null ? EntityIterableBase.EMPTY : e.getLinks(linkName);
  }
}
