/*
 * Base entity for issue events; eventType gives the type's id, or null when no type is set.
 */
package jetbrains.youtrack.event.issue

import jetbrains.gap.resource.Entity

abstract class IssueEvent(val event: IssueEventType? = null) : Entity() {
    open val eventType: String? get() = event?.id
}
