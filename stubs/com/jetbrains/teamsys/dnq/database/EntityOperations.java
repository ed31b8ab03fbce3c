// Stand-in for the maker's typed-persistence layer: entity helpers (null-safe).
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public final class EntityOperations {
  private EntityOperations() {}

  /** Entities are equal when their ids are; otherwise Object.equals. */
  public static boolean equals(Object a, Object b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (a instanceof Entity && b instanceof Entity) return ((Entity) a).getId().equals(((Entity) b).getId());
    return a.equals(b);
  }

  public static void remove(Entity e) {
    if (e != null) e.delete();
  }

  public static boolean isRemoved(Entity e) {
    return e == null || (e instanceof TransientEntity && ((TransientEntity) e).isRemoved());
  }

  public static boolean isNew(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).isNew();
  }
}
