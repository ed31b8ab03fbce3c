/*
 * Registers a single-valued legacy category for issue events on the type member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyTypeCategory")
class LegacyTypeCategory : LegacyCustomFieldCategory("type", "Legacy_Type", "LegacyEvents.no_type", false)
