/*
 * Event category bean keyed "VOTES" for an issue's "votes" total. It extends AbstractEventCategory
 * directly, so unlike the renderer-providing categories it passes no renderer and defines no
 * adapter here.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.PropertyCategory

import org.springframework.stereotype.Service

@Service("totalVotesCategory")
class TotalVotesCategory : AbstractEventCategory("VOTES"), IssueMemberEventCategory, PropertyCategory {
    override fun getField(event: Event): IField {
        return ServiceLocator.getBean("predefinedFieldVotes") as IField
    }

    override val acceptedMemberName: String
        get() = "votes"
}
