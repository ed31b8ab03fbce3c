package jetbrains.youtrack.api.events

import jetbrains.youtrack.api.parser.IField

/**
 * Base of the named categories: id is the class's simple name, name the given one; no renderer,
 * no activity of its own, events shown as they are. A category may also name its search field and
 * make a notification adapter.
 */
abstract class AbstractEventCategory(private val categoryName: String) : EventCategory {
    /**
     * Renaming the subclass changes the id that clients select categories by.
     */
    override fun getId(): String = javaClass.simpleName
    override fun getName(): String = categoryName
    override fun getRenderer(e: Event): EventRenderer? = null
    /**
     * Wraps the event together with this category.
     */
    override fun createProxyEvent(e: Event): Event = ProxyEventAdapter(e, this)
    override fun createActivity(e: Event): Any? = null

    /** The search field that the changed member belongs to, if any. */
    open fun getField(event: Event): IField? = null

    open fun createAdapter(e: Event): EventNotificationAdapter? = null

    override fun toString(): String = "${getId()}($categoryName)"
}
