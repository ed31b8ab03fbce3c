/*
 * Registers a single-valued legacy category for issue events on the state member.
 */
package jetbrains.youtrack.event.category.legacy

import org.springframework.stereotype.Service

@Service("legacyStateCategory")
class LegacyStateCategory : LegacyCustomFieldCategory("state", "Legacy_State", "LegacyEvents.no_state", false)
