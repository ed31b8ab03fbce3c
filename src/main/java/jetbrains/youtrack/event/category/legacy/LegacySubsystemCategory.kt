/*
 * Registers a single-valued legacy category for issue events on the subsystem member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacySubsystemCategory")
class LegacySubsystemCategory : LegacyCustomFieldCategory("subsystem", "Legacy_Subsystem", "LegacyEvents.no_subsystem", false)
