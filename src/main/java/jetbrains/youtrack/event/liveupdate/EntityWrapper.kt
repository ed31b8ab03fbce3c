/*
 * Orders wrapped entities by their persistent store's location first, then by the entities' own
 * ordering, so entities from different stores sort consistently together.
 */
package jetbrains.youtrack.event.liveupdate

import jetbrains.exodus.database.TransientEntity

data class EntityWrapper(val entity: TransientEntity) : Comparable<EntityWrapper> {
    override fun compareTo(other: EntityWrapper): Int {
        val location1 = entity.store.persistentStore.location
        val location2 = other.entity.store.persistentStore.location
        if (location1 != location2) {
            return location1.compareTo(location2)
        }
        return entity.compareTo(other.entity)
    }
}
