/*
 * Presents changes to an issue's voters, showing each user by visible name under the field title
 * "Voters", and marks the change as one that triggers vote notification rules.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdUser

class VotersEventAdapter(event: Event) : EntityAssociationEventAdapter<XdUser>(event, XdUser.Companion) {

    override val name: String get() {
        return TITLE
    }

    override val triggeredRuleType: RuleType get() {
        // Ties voter changes to NOTIFY_ON_VOTE rules instead of the base adapter's rule type.
        return RuleType.NOTIFY_ON_VOTE
    }

    override fun getEntityPresentation(entity: XdUser): String {
        return entity.visibleName
    }

    companion object {
        private val TITLE = "Voters"
    }
}
