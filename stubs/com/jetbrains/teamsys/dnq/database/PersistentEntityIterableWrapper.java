// Stand-in for the maker's typed-persistence layer: wraps a persistent-level iterable.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import java.util.ArrayList;
import java.util.List;

public class PersistentEntityIterableWrapper extends EntityIterableBase {
  private final EntityIterableBase source;

  public PersistentEntityIterableWrapper(EntityIterableBase source) {
    super(source.getTransaction());
    this.source = source;
  }

  public EntityIterableBase getSource() { return source; }

  protected List<Entity> list() {
    List<Entity> r = new ArrayList<>();
    for (Entity e : source) r.add(e);
    return r;
  }
}
