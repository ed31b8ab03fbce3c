/*
 * Registers a multi-valued legacy category for issue events on the fixVersions member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyFixVersionsCategory")
class LegacyFixVersionsCategory : LegacyCustomFieldCategory("fixVersions", "Legacy_Fixed_In_Version", "LegacyEvents.no_fix_version", true)
