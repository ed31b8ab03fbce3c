/*
 * Tracks the ids an entity's named link points to and undoes persisted link events against them
 * one at a time. The set is read from the entity on first use and afterwards only edited in
 * memory, so each rollback starts from the state the previous one left. An event is reversed only
 * if all its added ids are in the set and all its removed ids are absent; otherwise it is reported
 * as corrupted and the set is left unchanged.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.exodus.entitystore.util.EntityIdSetFactory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl

class LinkSnapshot(val target : Entity, val name : String) : Snapshot {
    var inited = false
    lateinit var linkValue : EntityIdSet

    override fun rollback(pEvent: Entity): Event {
        val pe = pEvent.asPersistentClass() as AbstractPersistentEventImpl
        val addedLinks = pe.getAddedLinks(pEvent)
        val removedLinks = pe.getRemovedLinks(pEvent)

        // Reading value loads linkValue on first use, so the lateinit field is assigned before it
        // is edited below.
        val oldValue = value

        // the event does not fit the current snapshot: added links must be present, removed ones absent
        if (addedLinks.any { !oldValue.contains(it.id) } || removedLinks.any { oldValue.contains(it.id) }) {
            return CorruptedEvent(pEvent)
        } else {
            addedLinks.forEach { linkValue.remove(it.id) }
            // add may return a different set instance, so its result replaces linkValue.
            removedLinks.forEach { linkValue = linkValue.add(it.id) }
            return NonPropertyEvent(pEvent)
        }
    }

    /**
     * Built from the entity's links on first read; inited keeps the lateinit field from being read
     * before it is assigned.
     */
    val value : EntityIdSet
        get() {
            if (!inited) {
                var result = EntityIdSetFactory.newSet()
                target.getLinks(name).forEach {
                    result = result.add(it.id)
                }
                inited = true
                linkValue = result
            }
            return linkValue
        }

}
