/*
 * Adapts a change to a comment's text, where the event target is the comment and the title is
 * fixed. getPropertyValue turns a null value into an empty string and anything else into its
 * toString. It triggers the comment-post rule instead of the issue-update default.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.watchFolder.RuleType

class CommentTextEventAdapter(event: Event) : PropertyEventAdapter(event) {

    val comment: Entity
        get() = event.target

    override val name: String?
        get() {
            return TITLE
        }

    override val presentation: String
        get() = name + ": " + newValue

    override fun getPropertyValue(value: Any?): String? =
            if(null == value) EMPTY_TEXT else value.toString()

    override val triggeredRuleType: RuleType get() {
        return RuleType.NOTIFY_ON_COMMENT_POST
    }

    override val removedPresentation: List<NamedValue<Entity>>
        get() {
            // With no old text (oldValue maps it to "") nothing is reported as removed.
            return if (event.oldPropertyValue != null) listOf(NamedValue(event.target, oldValue)) else emptyList()
        }

    /**
     * The new text is always reported as a single added value tied to the comment entity.
     */
    override val addedPresentation: List<NamedValue<*>>
        get() {
            return listOf(NamedValue(event.target, newValue))
        }

    companion object {

        private val EMPTY_TEXT = ""
        val TITLE = "Comment"
    }
}
