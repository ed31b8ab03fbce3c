/*
 * Registers a single-valued legacy category for issue events on the priority member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyPriorityCategory")
class LegacyPriorityCategory : LegacyCustomFieldCategory("priority", "Legacy_Priority", "LegacyEvents.no_priority", false)
