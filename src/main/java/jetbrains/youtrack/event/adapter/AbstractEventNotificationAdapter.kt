/*
 * Base for notification adapters that each wrap one Event and by default take the member name and
 * category from it. Subclasses supply the text presentation, the added and removed presentations,
 * and the old, new, added and removed values of type T. The getters here read the wrapped event on
 * each access.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.core.watchFolder.RuleType

abstract class AbstractEventNotificationAdapter<T>(protected val _event: Event) :
        EventNotificationAdapter {

    override val event: Event get() {
        return _event
    }

    open val name: String?
        get() {
            return event.memberName
        }

    open val adaptedEventCategory: EventCategory
        get() {
            return event.category
        }

    /**
     * This is final so the category string always comes from adaptedEventCategory, and subclasses
     * change the category by overriding that property instead.
     */
    final override fun getCategory(): String {
        return adaptedEventCategory.name
    }

    abstract override val presentation: String

    abstract val addedPresentation: List<NamedValue<*>?>

    abstract val removedPresentation: List<NamedValue<*>?>

    abstract val oldValue: T?

    abstract val newValue: T?

    abstract val addedValues: Iterable<T>?

    abstract val removedValues: Iterable<T>?

    abstract val isMultiValue: Boolean

    /**
     * This is the default rule type, which the comment adapter overrides.
     */
    override val triggeredRuleType: RuleType get() {
        return RuleType.NOTIFY_ON_ISSUE_UPDATE
    }
}
