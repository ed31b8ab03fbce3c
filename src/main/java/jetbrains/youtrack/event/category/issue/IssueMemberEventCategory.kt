/*
 * Matches issue events only when their member name equals the implementer's acceptedMemberName.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.youtrack.api.events.Event

public interface IssueMemberEventCategory : IssueEventCategory {
    override fun match(e: Event): Boolean = super<IssueEventCategory>.match(e) && e.getMemberName() == acceptedMemberName
    val acceptedMemberName: String
}
