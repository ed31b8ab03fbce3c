/*
 * Wraps a persisted event entity as a CategorizableEvent. Almost every getter reads the entity's
 * fields or asks AbstractPersistentEventImpl on each call; only the target is cached.
 * getOldPropertyValue and getNewPropertyValue return null here. propertyEventFromAPE picks the
 * PropertyEvent or BlobPropertyEvent subtype that carries those values. Equality compares the
 * wrapped entity and then those two values through their getters.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.UTFUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class SingleEvent extends CategorizableEvent {
    protected final Entity pEvent;

    /**
     * Null until setProject is called; nothing in this class derives it from the event.
     */
    private Entity project;
    /**
     * Only a non-null target is cached, so a null target is looked up again on every call.
     */
    private Entity lazyTarget;

    public SingleEvent(final Entity pEvent) {
        this.pEvent = pEvent;
    }

    @Override
    public String getMemberName() {
        return (String) PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null);
    }

    /**
     * Because both values are null here, equals on two plain SingleEvents compares only their
     * wrapped entities.
     */
    @Override
    public Comparable getOldPropertyValue() {
        return null;
    }

    @Override
    public Comparable getNewPropertyValue() {
        return null;
    }

    @Override
    public Iterable<Entity> getRemovedLinks() {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getRemovedLinks(pEvent);
    }

    @Override
    public Iterable<Entity> getAddedLinks() {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getAddedLinks(pEvent);
    }

    @Override
    public boolean isPropertyChange() {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).isPropertyChange(pEvent);
    }

    @Override
    public Entity getAuthor() {
        return AssociationSemantics.getToOne(pEvent, "author");
    }

    @Override
    public Entity getType() {
        return AssociationSemantics.getToOne(pEvent, "type");
    }

    @Override
    public Long getTimestamp() {
        return (Long) PrimitiveAssociationSemantics.get(pEvent, "timestamp", null);
    }

    @Override
    public Entity getTarget() {
        Entity result = lazyTarget;
        if (result != null) return result;
        result = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getTarget(pEvent);
        lazyTarget = result;
        return result;
    }

    @Override
    public Long getId() {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getId(pEvent);
    }

    @Override
    public byte getMarker() {
        // Unboxed from Byte, so a missing marker value throws NullPointerException.
        return (Byte) PrimitiveAssociationSemantics.get(pEvent, "marker", Byte.class, null);
    }

    @Override
    public Entity getPrimaryEntity() {
        return pEvent;
    }

    @Override
    public boolean equals(final Object object) {
        if ((object == null) || !(object instanceof SingleEvent)) {
            return false;
        }

        if (this == object) {
            return true;
        }

        SingleEvent event = (SingleEvent) object;

        // Entities are compared with EntityOperations.equals rather than by reference.
        if (!((EntityOperations.equals(this.getPrimaryEntity(), event.getPrimaryEntity()))))
            return false;
        
        // Values are read through the getters, so subtypes that override them take part in
        // equality.
        if (notEqualValues(this.getOldPropertyValue(), event.getOldPropertyValue()))
            return false;

        return equalValues(this.getNewPropertyValue(), event.getNewPropertyValue());
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public Entity getProject() {
        return project;
    }

    public void setProject(Entity project) {
        this.project = project;
    }

    @Override
    public Entity getIssue() {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getIssue(pEvent);
    }

    /**
     * A Comparable on either side, or both values null, gives a PropertyEvent. Otherwise both
     * values are cast to InputStream for a BlobPropertyEvent. For example, null and a String give
     * a PropertyEvent, while an InputStream and null give a BlobPropertyEvent. Any other value
     * type throws ClassCastException.
     */
    public static SingleEvent propertyEventFromAPE(final Entity event,
                                                          String memberName,
                                                          Object oldPropertyValue,
                                                          Object newPropertyValue,
                                                          Entity type) {
        if (oldPropertyValue instanceof Comparable ||
                newPropertyValue instanceof Comparable ||
                (oldPropertyValue == null && newPropertyValue == null)) {
            return new PropertyEvent(event, memberName, (Comparable) oldPropertyValue, (Comparable) newPropertyValue, type);
        } else {
            return new BlobPropertyEvent(event, memberName,
                    (InputStream) oldPropertyValue,
                    (InputStream) newPropertyValue,
                    type);
        }
    }

    /**
     * Returns null for a null stream. Otherwise reads the stream with UTFUtil.readUTF and rethrows
     * an IOException as RuntimeException.
     */
    public static String blobToString(InputStream blob) {
        if (blob == null) return null;
        try {
            return UTFUtil.readUTF(blob);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Null-safe: two nulls count as equal, and a null against a non-null counts as different.
     */
    private static boolean notEqualValues(Object lhs, Object rhs) {
        return lhs != null ? !lhs.equals(rhs) : lhs != rhs;
    }

    private static boolean equalValues(Object lhs, Object rhs) {
        return lhs != null ? lhs.equals(rhs) : lhs == rhs;
    }
}
