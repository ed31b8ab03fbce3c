/*
 * Undoes recorded change events on an entity by walking its events in the order
 * getAbstractPersistentEventsReversed returns them and undoing each until a stop condition is met.
 * The public revertTo methods only pick the stop point, either a timestamp or a given event. Each
 * event is passed to rollback, which either calls revert or toggles a comment's deleted flag.
 * revert writes the old property or blob value back, or undoes added and removed links according
 * to the association's cardinality. Changes are written straight to the entities, and the methods
 * return the same entity they were given.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class RollbackMethods {
    /**
     * Written to only when revert cannot find association metadata for a link member.
     */
    protected static Log log = LogFactory.getLog(RollbackMethods.class);

    /**
     * Undoes every event whose timestamp is strictly later than timestamp, and stops at the first
     * event at or before it. For example, with events at 300, 200 and 100 in that order and
     * timestamp 200, only the event at 300 is undone. A null event timestamp makes the unboxing
     * throw NullPointerException.
     */
    public static Entity revertToStateAfterTime(final Entity _this, long timestamp) {
        for (final Entity event : Sequence.fromIterable(EventMethods.getAbstractPersistentEventsReversed(_this, null))) {
            final Long eventTimestamp = (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null);

            if (eventTimestamp.longValue() <= timestamp) {
                return _this;
            }

            rollback(event);
        }
        return _this;
    }

    /**
     * Same walk as revertToStateAfterTime, but the cutoff is strict. For events at 300, 200 and
     * 100 and timestamp 200, both 300 and 200 are undone and the walk stops at 100.
     */
    public static Entity revertToStateBeforeTime(final Entity _this, long timestamp) {
        for (final Entity event : Sequence.fromIterable(EventMethods.getAbstractPersistentEventsReversed(_this, null))) {
            final Long eventTimestamp = (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null);

            if (eventTimestamp.longValue() < timestamp) {
                return _this;
            }

            rollback(event);
        }
        return _this;
    }

    /**
     * e itself stays applied. If e is not among the entity's events, every event is undone.
     */
    public static Entity revertToStateAfter(final Entity _this, @NotNull final Entity e) {
        return rollbackToStateAfter(_this, e);
    }

    /**
     * Returns null without changing anything when e matches the issueCreatedCategory bean.
     * Otherwise everything after e is undone first and e last, so e's old values land on the state
     * as it was right after e.
     */
    public static Entity revertToStateBefore(final Entity _this, @NotNull final Entity e) {
        final SingleEvent singleEvent = new SingleEvent(e);
        final EventCategory issueCreatedCategory = (EventCategory) ServiceLocator.getBean("issueCreatedCategory");
        if (issueCreatedCategory.match(singleEvent)) {
            return null;
        }
        rollbackToStateAfter(_this, e);
        rollback(e);
        return _this;
    }

    /**
     * Events are matched by EntityId, so the stop event is recognised even when it is a different
     * Entity instance.
     */
    private static Entity rollbackToStateAfter(final Entity _this, @NotNull final Entity stopEvent) {
        Iterable<Entity> events = EventMethods.getAbstractPersistentEventsReversed(_this, null);
        final EntityId stopId = stopEvent.getId();
        for (final Entity event : Sequence.fromIterable(events)) {
            if (event.getId().equals(stopId)) {
                return _this;
            }
            rollback(event);
        }
        return _this;
    }

    /**
     * When the target is an Issue, revert is called for every event type, so an Issue event that
     * is not a modification reaches revert's type check and throws. For other targets,
     * modification events are reverted. Comment events set deleted to true only when the event
     * type is ADD, which undoes an addition; any other type sets it to false. All remaining events
     * are skipped.
     */
    private static void rollback(final Entity _this) {
        if (targetIs(_this, "Issue")) {
            revert(_this);
        } else {
            final Entity type = AssociationSemantics.getToOne(_this, "type");
            if (EntityOperations.equals(type, EventTypeImpl.MODIFY_LINK.get()) || EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get())) {
                revert(_this);
            } else if (targetIs(_this, "IssueComment")) {
                final Entity comment = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getTarget(_this);
                PrimitiveAssociationSemantics.set(DnqUtils.cast(comment, "IssueComment"), "deleted", Boolean.valueOf(EntityOperations.equals(type, EventTypeImpl.ADD.get())), Boolean.class);
            }
        }
    }

    private static boolean targetIs(final Entity _this, final String persistentType) {
        return DnqUtils._instanceOf(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getTarget(_this), persistentType);
    }

    /**
     * Only MODIFY_LINK and MODIFY_PROPERTY events are accepted; any other type throws
     * IllegalArgumentException.
     */
    public static void revert(final Entity _this) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.MODIFY_LINK.get()) &&
                    !EntityOperations.equals(AssociationSemantics.getToOne(_this, "type"), EventTypeImpl.MODIFY_PROPERTY.get())) {
            final String msg = "Only modification events can be reverted, false event " + DebugInfoMethods.toDebugString(_this);
            throw new IllegalArgumentException(msg);
        }

        final Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getTarget(_this);
        final String memberName = (String) PrimitiveAssociationSemantics.get(_this, "memberName", String.class, null);
        if (((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).isPropertyChange(_this)) {
            // Blob members are read and written as strings. Other members go through getProperty
            // and set. In both cases the current value is passed to getOldPropertyValue together
            // with the event.
            if (target.getBlobNames().contains(memberName)) {
                final Comparable oldValue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getOldPropertyValue(target.getBlobString(memberName), _this);
                PrimitiveAssociationSemantics.setBlob(target, memberName, (String) oldValue);
            } else {
                final Comparable oldValue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getOldPropertyValue(target.getProperty(memberName), _this);
                PrimitiveAssociationSemantics.set(target, memberName, oldValue);
            }
        } else {
            // The store is cast to TransientEntityStore to reach the model metadata for the
            // target's type.
            final AssociationEndMetaData associationEndMetaData = ((TransientEntityStore) target.getStore()).getModelMetaData().getEntityMetaData(target.getType()).getAssociationEndMetaData(memberName);
            // With no metadata for memberName, the link is left unchanged and only a warning is
            // logged.
            if (associationEndMetaData == null) {
                if (log.isWarnEnabled()) {
                    log.warn("Trying to revert " + target.getType() + " link: " + memberName);
                }
                return;
            }
            final AssociationEndCardinality cardinality = associationEndMetaData.getCardinality();

            // Additions are undone before removals are restored. For a to-one link this clears the
            // value first and then sets it back to the removed entity, so the removed link is what
            // remains.
            for (final Entity addedLink : Sequence.fromIterable(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getAddedLinks(_this))) {
                if (cardinality.isMultiple()) {
                    DirectedAssociationSemantics.removeToMany(target, memberName, addedLink);
                } else {
                    DirectedAssociationSemantics.setToOne(target, memberName, null);
                }
            }

            // A to-many removal is undone by re-creating the link. A to-one removal is undone by
            // setting the link back to that entity.
            for (final Entity removedLink : Sequence.fromIterable(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(_this, "AbstractPersistentEvent")).getRemovedLinks(_this))) {
                if (cardinality.isMultiple()) {
                    DirectedAssociationSemantics.createToMany(target, memberName, removedLink);
                } else {
                    DirectedAssociationSemantics.setToOne(target, memberName, removedLink);
                }
            }
        }
    }

}
