/*
 * An event held only in memory, built from values passed in rather than backed by a stored event
 * entity. It always has id -1, no added or removed links, no property values, no author, project
 * or primary entity, and it is never visible. Whether it is a property change depends only on its
 * type.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.youtrack.api.events.EventTypeImpl;

import org.jetbrains.annotations.Nullable;

public class TransientEvent extends CategorizableEvent {
    private Entity target;
    private Entity issue;
    private String memberName;
    private Long timestamp;
    private byte marker;
    private Entity type;

    public TransientEvent(final Entity target, final Entity issue,
                          final Entity type, final String memberName,
                          final Long timestamp, final EventMarker marker) {
        this.target = target;
        this.issue = issue;
        this.type = type;
        this.memberName = memberName;
        this.timestamp = timestamp;
        // A null marker is stored as 0; otherwise the marker's id is stored.
        this.marker = marker == null ? 0 : marker.getId();
    }

    @Override
    public Long getId() {
        // Every instance reports the same id, so id alone cannot tell two TransientEvents apart.
        return -1L;
    }

    @Override
    public String getMemberName() {
        return memberName;
    }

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
        return EntityIterableBase.EMPTY;
    }

    @Override
    public Iterable<Entity> getAddedLinks() {
        return EntityIterableBase.EMPTY;
    }

    @Override
    public Entity getTarget() {
        return target;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public Entity getType() {
        return type;
    }

    @Override
    public Entity getAuthor() {
        return null;
    }

    @Override
    public boolean isPropertyChange() {
        // True only when type equals MODIFY_PROPERTY; any other type, including null, gives false.
        return EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get());
    }

    @Override
    public byte getMarker() {
        return marker;
    }

    @Override
    public Entity getPrimaryEntity() {
        return null;
    }

    @Override
    public Entity getIssue() {
        return issue;
    }

    @Override
    public boolean isVisible() {
        // Always false, unlike SingleEvent, which is always visible.
        return false;
    }

    @Override
    @Nullable
    public Entity getProject() { return null; }
}
