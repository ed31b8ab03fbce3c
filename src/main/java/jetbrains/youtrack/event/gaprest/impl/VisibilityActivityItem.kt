/*
 * Base for activity items whose target member is always "visibility"; each subclass names the
 * sub-member that changed.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.youtrack.api.events.Event

abstract class VisibilityActivityItem(_event: Event?) : ActivityItemImpl(_event) {

    override val targetMember: String? = "visibility"

    abstract val targetSubMember: String?
}
