/*
 * Flags a repeated add or remove event by remembering the id of each event's target entity. The
 * first event for a target passes; later ones for the same target break accumulation until clear()
 * is called.
 */
package jetbrains.youtrack.event.refactoring;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.util.EntityIdSetFactory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class DirectEntityEventAccumulationChecker {
  private EntityIdSet entityIds = EntityIdSetFactory.newSet();

  public boolean breaksAccumulation(Entity ape){
    boolean bad = false;
    try {
      EntityId id = ((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getTarget(ape).getId();
      if (entityIds.contains(id)){
        bad = true;
      } else {
        entityIds = entityIds.add(id);
      }
    } catch (IllegalStateException ise) {
      bad = true;
    }
    return bad;

  }

  public void clear(){
    entityIds =  EntityIdSetFactory.newSet();
  }
}
