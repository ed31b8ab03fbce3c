/*
 * Builds a persistent event entity: create gets a fresh instance from the subclass's createEvent,
 * then sets its target, author, type, timestamp and member name. getPersistentEventClass names the
 * class that AbstractChangeHandler passes when updating the issue's event sequence type.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.InMemoryEventType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class AbstractPersistentEventFactory<E extends Entity> {
    protected abstract E createEvent();

    public E create(Entity root, Entity author, InMemoryEventType type, long timestamp, String memberName) {
        final E result = createEvent();
        ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(result, "AbstractPersistentEvent")).setTarget(root, result);
        DirectedAssociationSemantics.setToOne(result, "author", author);
        // The in-memory event type is converted to its persistent counterpart before being linked.
        DirectedAssociationSemantics.setToOne(result, "type", type.toPersistent());
        PrimitiveAssociationSemantics.set(result, "timestamp", timestamp);
        // handle passes a null member name for ADD and REMOVE events.
        PrimitiveAssociationSemantics.set(result, "memberName", memberName, String.class);
        return result;
    }

    public abstract String getPersistentEventClass();
}
