package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.EntityId

/** A queued live-update payload about one stored event. */
interface PersistentEventContainingDTO {
    /**
     * An id rather than an entity, so the payload does not depend on an open transaction.
     */
    val persistentEvent: EntityId
}
