/*
 * Registers a single-valued legacy category for assignee events, whose values show the user's
 * visible name with login.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyAssigneeCategory")
class LegacyAssigneeCategory : LegacyCustomFieldCategory("assignee", "Legacy_Assignee", "LegacyEvents.no_user", false)
