package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

/**
 * A synthetic "something was added" event of an issue that no stored event stands behind (the
 * issue's creation, a comment): no member, no values, no links. Subclasses give id, target,
 * secondary entity, time, author and category.
 */
abstract class AbstractDummyEvent(private val issue: Entity) : Event {
    override fun getIssue(): Entity = issue
    /**
     * The issue's current project link, read on each call, so a moved issue gives its present
     * project.
     */
    override fun getProject(): Entity? = issue.getLink("project")
    /**
     * Always ADD: these events stand for something added.
     */
    override fun getType(): Entity = EventTypeImpl.ADD.get()
    override fun getMemberName(): String? = null
    override fun getOldPropertyValue(): Comparable<*>? = null
    override fun getNewPropertyValue(): Comparable<*>? = null
    override fun getAddedLinks(): Iterable<Entity> = emptyList()
    override fun getRemovedLinks(): Iterable<Entity> = emptyList()
    override fun isPropertyChange(): Boolean = false
    override fun getMarker(): Byte = 0
    override fun getPrimaryEntity(): Entity? = null
    override fun getParent(): Event? = null
    /**
     * Always true; no access check is made here.
     */
    override fun isVisible(): Boolean = true

    override fun toString(): String = "${javaClass.simpleName}(${getTarget()})"
}
