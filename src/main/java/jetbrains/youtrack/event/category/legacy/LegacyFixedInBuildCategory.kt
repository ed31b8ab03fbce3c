/*
 * Registers a single-valued legacy category for issue events on the fixedInBuild member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyFixedInBuildCategory")
class LegacyFixedInBuildCategory : LegacyCustomFieldCategory("fixedInBuild", "Legacy_Fixed_In_build", "LegacyEvents.no_fix_in_build", false)
