/*
 * Tracks, per link of a target entity, which linked entity ids events have added and which they
 * have removed. It reports an event that adds or removes again an id already recorded in the same
 * direction. Keys join the target's id string and the event's memberName with a colon, so each
 * target and link name has its own pair of sets. An event that passes is folded in: its removed
 * ids move into the removed set and out of the added set, and its added ids the reverse.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.util.EntityIdSetFactory;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class DirectLinkEventAccumulationChecker {
  private static final String DELIMITER = ":";

  private final Map<String, EntityIdSet> addedEntityIds;
  private final Map<String, EntityIdSet> removedEntityIds;

  public DirectLinkEventAccumulationChecker(){
    addedEntityIds = MapSequence.fromMap(new HashMap<String,EntityIdSet>());
    removedEntityIds = MapSequence.fromMap(new HashMap<String,EntityIdSet>());
  }


  public boolean breaksAccumulation(Entity ape){
    String categoryKey = ((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getTarget(ape).toIdString() + DELIMITER + (String) PrimitiveAssociationSemantics.get(ape, "memberName", String.class, null);

    // Removals are checked first; a hit returns at once, before the added links are read or any
    // state changes.
    final Wrappers._T<EntityIdSet> removedInLinkEntities = new Wrappers._T<EntityIdSet>(getOrCreateSet(categoryKey, this.removedEntityIds));
    List<EntityId> removedInEventIds = Sequence.fromIterable(((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getRemovedLinks(ape)).select(new ISelector<Entity, EntityId>() {
      public EntityId select(Entity link) {
        return link.getId();
      }
    }).toListSequence();
    if(ListSequence.fromList(removedInEventIds).any(new IWhereFilter<EntityId>() {
      public boolean accept(EntityId id) {
        return removedInLinkEntities.value.contains(id);
      }
    })){
      return true;
    }

    final Wrappers._T<EntityIdSet> addedInLinkEntities = new Wrappers._T<EntityIdSet>(getOrCreateSet(categoryKey, this.addedEntityIds));
    List<EntityId> addedInEventIds = Sequence.fromIterable(((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getAddedLinks(ape)).select(new ISelector<Entity, EntityId>() {
      public EntityId select(Entity link) {
        return link.getId();
      }
    }).toListSequence();
    if(ListSequence.fromList(addedInEventIds).any(new IWhereFilter<EntityId>() {
      public boolean accept(EntityId id) {
        return addedInLinkEntities.value.contains(id);
      }
    })){
      return true;
    }

    // Moving an id between sets lets directions alternate freely: remove X, add X, remove X all
    // pass, while add X, add X flags the second add.
    for(EntityId removedId : ListSequence.fromList(removedInEventIds)){
      removedInLinkEntities.value = removedInLinkEntities.value.add(removedId);
      // The map is updated with the result of add, because that result may be a different set
      // object from the one stored.
      this.removedEntityIds.put(categoryKey, removedInLinkEntities.value);
      addedInLinkEntities.value.remove(removedId);
    }
    for(EntityId addedId : ListSequence.fromList(addedInEventIds)){
      addedInLinkEntities.value = addedInLinkEntities.value.add(addedId);
      this.addedEntityIds.put(categoryKey, addedInLinkEntities.value);
      removedInLinkEntities.value.remove(addedId);
    }
    return false;
  }

  /**
   * Creates and stores an empty set on the first use of a key, so later put calls replace an
   * existing entry.
   */
  private EntityIdSet getOrCreateSet(String categoryKey, Map<String, EntityIdSet> sets){
    EntityIdSet entityIds = MapSequence.fromMap(sets).get(categoryKey);
    if(entityIds == null){
      entityIds = EntityIdSetFactory.newSet();
      MapSequence.fromMap(sets).put(categoryKey, entityIds);
    }
    return entityIds;
  }

  public void clear(){
    this.addedEntityIds.clear();
    this.removedEntityIds.clear();
  }
}
