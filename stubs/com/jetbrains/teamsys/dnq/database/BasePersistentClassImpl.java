// Stand-in for the maker's typed-persistence layer: base of the generated "persistent classes".
// run() registers the instance (DnqUtils.setPersistentClassInstance); _constructor creates an
// entity of the type in the current session.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BasePersistentClassImpl implements Runnable {
  public void run() {}

  protected Entity _constructor(String entityType) {
    TransientStoreSession s = DnqUtils.getCurrentTransientSession();
    if (s == null) throw new IllegalStateException("No transient session to create " + entityType);
    return s.newEntity(entityType);
  }

  public String getDisplayName(Entity entity) {
    return entity == null ? "" : entity.getType() + " " + entity.toIdString();
  }
}
