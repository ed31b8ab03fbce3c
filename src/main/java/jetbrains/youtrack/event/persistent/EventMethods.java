/*
 * Static helpers that read event entities, either as debug text or as ordered sequences of the
 * events attached to a target entity. Event lookups filter on the target's link, whose name comes
 * from AbstractPersistentEventImpl.getTargetAssociationName for the target's entity type, and
 * query the PersistentEvent, ImportedPersistentEvent or AbstractPersistentEvent class. Which
 * classes are read, and in what order, follows the EventSequenceType stored on the target under
 * "__EVENT_SEQUENCE_TYPE". updateEventSequenceType advances that value as events arrive, and the
 * forward and reversed readers branch on it in the same way.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.rollback.SingleEvent;

import org.jetbrains.annotations.Nullable;

public class EventMethods {
  /**
   * Casts whatever handler the listener holds for the entity, so a handler of any other class
   * makes the cast throw ClassCastException.
   */
  public static AbstractChangeHandler getAbstractChangeHandler(EventIssueListener _this, Entity e) {
    return (AbstractChangeHandler) _this.getHandler(e);
  }

  /**
   * Builds readable lines from the event's "type" link. A property change yields two lines: the
   * old value, then whether the value is delta-encoded. A link change yields the removed entities,
   * then the added ones, each joined with "; ". An add or remove yields one line naming the
   * target, a stub yields "STUB", and any type not listed yields "Obsolete event type".
   */
  public static Iterable<String> getDeltaDescriptions(final Entity _this) {
    // A capacity of 2 fits the largest branch, which adds two lines.
    List<String> delta = ListSequence.fromList(new ArrayList<String>(2));
    if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.MODIFY_PROPERTY.get())) {
      // String concatenation prints a missing old value as "null".
      Comparable old = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getOldPropertyDirectly(_this);
      ListSequence.fromList(delta).addElement("PROP-: " + old);
      ListSequence.fromList(delta).addElement("PROP±: " + ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).isDeltaEncoded(_this));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.MODIFY_LINK.get())) {
      ListSequence.fromList(delta).addElement("LINK-: " + IterableUtils.join(Sequence.fromIterable(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getRemovedLinks(_this)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return toEntityDebugInfo(it);
        }
      }), "; "));
      ListSequence.fromList(delta).addElement("LINK+: " + IterableUtils.join(Sequence.fromIterable(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getAddedLinks(_this)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return toEntityDebugInfo(it);
        }
      }), "; "));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.ADD.get())) {
      ListSequence.fromList(delta).addElement("ENTITY+: " + toEntityDebugInfo(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getTarget(_this)));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.REMOVE.get())) {
      ListSequence.fromList(delta).addElement("ENTITY-: " + toEntityDebugInfo(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getTarget(_this)));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.MODIFY_STUB.get())) {
      ListSequence.fromList(delta).addElement("STUB");
    } else {
      ListSequence.fromList(delta).addElement("Obsolete event type");
    }
    return delta;
  }

  /**
   * Starts from the entity's id string and appends a label in parentheses. Issues get their issue
   * id, with ":deleted" inside the parentheses when the "deleted" property is true. Other entities
   * get "name", or "versionName" when there is no "name", and no label when neither exists.
   * Example: a deleted issue renders as "<id> (<issue id>:deleted)".
   */
  private static String toEntityDebugInfo(Entity _this) {
    String result = _this.toIdString();
    if (DnqUtils._instanceOf(_this, "Issue")) {
      result += " (" + ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(_this, "Issue"), "Issue")).getId(DnqUtils.cast(_this, "Issue")) + ((boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(_this, "Issue"), "deleted", Boolean.class, null) ? ":deleted)" : ")");
    } else {
      List<String> propNames = _this.getPropertyNames();
      if (propNames.contains("name")) {
        result += " (" + _this.getProperty("name") + ")";
      } else if (propNames.contains("versionName")) {
        result += " (" + _this.getProperty("versionName") + ")";
      }
    }
    return result;
  }

  /**
   * Matches PersistentEvent entities whose target link points at this entity, narrowed by the
   * optional extra condition; a null node means the link filter alone.
   */
  public static Iterable<Entity> getPersistentEventsDirect(final Entity _this, @Nullable NodeBase node) {
    final String targetLinkName = AbstractPersistentEventImpl.getTargetAssociationName(_this.getType());
    NodeBase requestedNode = (node == null ?
      new LinkEqual(targetLinkName, _this) :
      new And(new LinkEqual(targetLinkName, _this), node)
    );
    return QueryOperations.query(null, "PersistentEvent", requestedNode);
  }

  /**
   * Wraps each real event of the target in a SingleEvent, with no extra filter; imported events
   * are not included.
   */
  public static Iterable<Event> getEventsDirect(final Entity _this) {
    return Sequence.fromIterable(getPersistentEventsDirect(_this, null)).select(new ISelector<Entity, Event>() {
      public Event select(Entity it) {
        return new SingleEvent(it);
      }
    });
  }

  /**
   * Uses the same filter as getPersistentEventsDirect, run against ImportedPersistentEvent
   * instead.
   */
  public static Iterable<Entity> getImportedPersistentEventsDirect(final Entity _this, @Nullable NodeBase node) {
    final String targetLinkName = AbstractPersistentEventImpl.getTargetAssociationName(_this.getType());
    NodeBase requestedNode = (node == null ?
      new LinkEqual(targetLinkName, _this) :
      new And(new LinkEqual(targetLinkName, _this), node)
    );
    return QueryOperations.query(null, "ImportedPersistentEvent", requestedNode);
  }

  /**
   * Queries AbstractPersistentEvent with the target filter, then sorts by "timestamp", ascending
   * when asc is true and descending otherwise. The LAYERED layout uses this, so its order comes
   * from timestamps rather than from a class-by-class concatenation.
   */
  private static Iterable<Entity> getSortedAbstractPersistentEvents(Entity _this, @Nullable NodeBase node, boolean asc) {
    final String targetLinkName = AbstractPersistentEventImpl.getTargetAssociationName(_this.getType());
    NodeBase effectiveNode = (node != null ?
      new And(new LinkEqual(targetLinkName, _this), node) :
      new LinkEqual(targetLinkName, _this)
    );
    Iterable<Entity> rawEvents = QueryOperations.query(null, "AbstractPersistentEvent", effectiveNode);
    return QueryOperations.query(rawEvents, "AbstractPersistentEvent", new SortByProperty(null, "timestamp", asc));
  }

  /**
   * Newest-first counterpart of getAllPersistentEventsDirect. An unset type reverses the real
   * events, ONLY_IMPORTED reverses the imported ones, and LAYERED uses a descending timestamp sort
   * instead of a reversal. A stored type outside these three leaves the result null.
   */
  public static Iterable<Entity> getAbstractPersistentEventsReversed(Entity _this, @Nullable NodeBase node) {
    Entity sType = getEventSequenceType(_this);
    if (EntityOperations.equals(sType, null)) {
      return QueryOperations.reverse(getPersistentEventsDirect(_this, node));
    }
    Iterable<Entity> reversedEvents = null;
    if (EntityOperations.equals(sType, EventSequenceTypeImpl.ONLY_IMPORTED.get())) {
      reversedEvents = QueryOperations.reverse(getImportedPersistentEventsDirect(_this, node));
    } else if (EntityOperations.equals(sType, EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get())) {
      // note, here we reverse concat, i.e. first reverse real events (second concatenation operand), then reverse imported events
      Iterable<Entity> reversedHead = QueryOperations.reverse(getImportedPersistentEventsDirect(_this, node));
      Iterable<Entity> reversedTail = QueryOperations.reverse(getPersistentEventsDirect(_this, node));
      // Example: imported i1, i2 and real r1, r2 read forward as i1 i2 r1 r2, so this yields r2 r1
      // i2 i1.
      reversedEvents = QueryOperations.concat(reversedTail, reversedHead);
    } else if (EntityOperations.equals(sType, EventSequenceTypeImpl.LAYERED.get())) {
      reversedEvents = getSortedAbstractPersistentEvents(_this, node, false);
    }
    return reversedEvents;
  }

  /**
   * Both overloads drop the sequence kind and keep only the events, which are null when the stored
   * type is unrecognised.
   */
  public static Iterable<Entity> getAbstractPersistentEventsDirect(Entity _this) {
    return getAllPersistentEventsDirect(_this, null).getFirst();
  }

  public static Iterable<Entity> getAbstractPersistentEventsDirect(Entity _this, @Nullable NodeBase node) {
    return getAllPersistentEventsDirect(_this, node).getFirst();
  }

  /**
   * Returns the target's events in forward order, together with the in-memory kind that says how
   * they were assembled. An unset type reads only real events as DEFAULT. ONLY_IMPORTED reads only
   * imported events. SEQUENTIAL_IMPORTED_REAL puts all imported events before all real ones.
   * LAYERED sorts by ascending timestamp. Any other stored type gives ERROR with null events, so
   * the kind tells callers whether the events can be iterated.
   */
  public static Pair<Iterable<Entity>, InMemoryEventSequenceType> getAllPersistentEventsDirect(Entity _this, @Nullable NodeBase node) {
    Iterable<Entity> directEvents = null;
    InMemoryEventSequenceType type = null;
    Entity sType = getEventSequenceType(_this);
    if (EntityOperations.equals(sType, null)) {
      return new Pair<Iterable<Entity>, InMemoryEventSequenceType>(getPersistentEventsDirect(_this, node), InMemoryEventSequenceType.DEFAULT);
    }
    if (EntityOperations.equals(sType, EventSequenceTypeImpl.ONLY_IMPORTED.get())) {
      directEvents = getImportedPersistentEventsDirect(_this, node);
      type = InMemoryEventSequenceType.ONLY_IMPORTED;
    } else if (EntityOperations.equals(sType, EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get())) {
      Iterable<Entity> directHead = getImportedPersistentEventsDirect(_this, node);
      Iterable<Entity> directTail = getPersistentEventsDirect(_this, node);
      // The imported-before-real order here is the one the reversed reader undoes.
      directEvents = QueryOperations.concat(directHead, directTail);
      type = InMemoryEventSequenceType.SEQUENTIAL_IMPORTED_REAL;
    } else if (EntityOperations.equals(sType, EventSequenceTypeImpl.LAYERED.get())) {
      directEvents = getSortedAbstractPersistentEvents(_this, node, true);
      type = InMemoryEventSequenceType.LAYERED;
    } else {
      type = InMemoryEventSequenceType.ERROR;
    }

    return new Pair<Iterable<Entity>, InMemoryEventSequenceType>(directEvents, type);
  }

  /**
   * Writes the link that getEventSequenceType reads back, replacing any earlier value.
   */
  public static void setImportType(Entity _this, Entity type) {
    DirectedAssociationSemantics.setToOne(_this, "__EVENT_SEQUENCE_TYPE", type);
  }

  /**
   * Moves the type forward when an event of the given class is added. A real event turns
   * ONLY_IMPORTED into SEQUENTIAL_IMPORTED_REAL. An imported event turns unset into ONLY_IMPORTED
   * (SEQUENTIAL_IMPORTED_REAL when real events exist) and SEQUENTIAL_IMPORTED_REAL into LAYERED. No
   * step goes back to unset or ONLY_IMPORTED, and other class names change nothing.
   */
  public static void updateEventSequenceType(Entity _this, String eventPersistetClass) {
    Entity sequenceType = getEventSequenceType(_this);
    // Class names are compared as exact strings, such as the "ImportedPersistentEvent" returned by
    // ImportedPersistentEventFactory.getPersistentEventClass.
    if (eventPersistetClass.equals("PersistentEvent")) {
      if (EntityOperations.equals(sequenceType, EventSequenceTypeImpl.ONLY_IMPORTED.get())) {
        setImportType(_this, EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get());
      }
    } else if (eventPersistetClass.equals("ImportedPersistentEvent")) {
      if (EntityOperations.equals(sequenceType, null)) {
        // Only the first real event is fetched, so a single existing real event is enough to skip
        // ONLY_IMPORTED.
        setImportType(_this, (QueryOperations.getFirst(getPersistentEventsDirect(_this, null)) == null ? EventSequenceTypeImpl.ONLY_IMPORTED : EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL).get());
      } else if (EntityOperations.equals(sequenceType, EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get())) {
        setImportType(_this, EventSequenceTypeImpl.LAYERED.get());
      }
    }
  }

  /**
   * Reads the "__EVENT_SEQUENCE_TYPE" link as an EventSequenceType. An unset link compares equal
   * to null, which the readers above treat as the real-events-only default.
   */
  public static Entity getEventSequenceType(Entity _this) {
    return DnqUtils.cast(AssociationSemantics.getToOne(_this, "__EVENT_SEQUENCE_TYPE"), "EventSequenceType");
  }
}
