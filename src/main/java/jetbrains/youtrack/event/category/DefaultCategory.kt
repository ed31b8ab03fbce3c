/*
 * Fallback category for events that no other category matches. It never matches an event itself,
 * is named "DEFAULT", and uses its class's simple name as its id. It gives no renderer, adapter,
 * field, activity, wrapped target or link; only createProxyEvent builds something, a
 * ProxyEventAdapter bound to this category.
 */
package jetbrains.youtrack.event.category

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.events.EventRenderer
import jetbrains.youtrack.api.events.ProxyEventAdapter
import jetbrains.youtrack.api.parser.IField

class DefaultCategory : EventCategory, PropertyCategory {

    override fun getId(): String {
        // Gives "DefaultCategory".
        return javaClass.simpleName
    }

    override fun getRenderer(e: Event): EventRenderer? {
        return null
    }

    override fun createProxyEvent(e: Event): ProxyEventAdapter {
        return ProxyEventAdapter(e, this)
    }

    fun createAdapter(e: Event): EventNotificationAdapter? {
        return null
    }

    override fun wrapTarget(target: Entity): Any? {
        return null
    }

    override fun createActivity(e: Event): Any? {
        return null
    }

    fun getField(e: Event): IField? {
        return null
    }

    override fun getName(): String {
        return DEFAULT_NAME
    }

    override fun match(e: Event): Boolean {
        // Never matches, so EventCategorizer returns it only when none of the injected categories
        // match.
        return false
    }

    companion object {
        private val DEFAULT_NAME = "DEFAULT"
    }
}
