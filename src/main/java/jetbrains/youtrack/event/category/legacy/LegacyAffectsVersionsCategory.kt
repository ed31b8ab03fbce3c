/*
 * Registers a multi-valued legacy category that handles issue events on the affectsVersions
 * member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyAffectsVersionsCategory")
class LegacyAffectsVersionsCategory : LegacyCustomFieldCategory("affectsVersions", "Legacy_Affected_version", "LegacyEvents.no_affected_version", true)
