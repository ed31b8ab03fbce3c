/*
 * Event category bean keyed "VOTERS" for changes to an issue's "voters" member, extending
 * AbstractEventCategory directly. It builds a VotersEventAdapter for each event and maps every
 * event to the predefined voted-by field.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.VotersEventAdapter
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service("votersCategory")
class VotersCategory : AbstractEventCategory("VOTERS"), IssueMemberEventCategory {
    override val acceptedMemberName = "voters"

    override fun createAdapter(e: Event) = VotersEventAdapter(e)

    override fun getField(event: Event) = ServiceLocator.getBean("predefinedFieldVotedBy") as IField

    /**
     * Voter links are read as user entities, and the wrap gives them the User type.
     */
    override fun wrapLink(linkedEntity: Entity): User = XodusDatabase.wrap(User::class.java, linkedEntity)
}
