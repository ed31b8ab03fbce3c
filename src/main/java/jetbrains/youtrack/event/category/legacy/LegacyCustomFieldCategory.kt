/*
 * Maps issue events on one legacy member to a named field and its values for the LEGACY renderer.
 * match accepts only issue member events whose memberName equals acceptedMemberName. getField then
 * builds a LegacyCustomField titled by the localized title key. wrapLink turns each linked entity
 * into a LegacyCustomFieldValue labeled by getVal. Subclasses fix the member, the localization
 * keys and the multiplicity through the constructor.
 */
package jetbrains.youtrack.event.category.legacy

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.ILegacyCustomFieldCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.category.issue.IssueMemberEventCategory
import jetbrains.youtrack.event.renderer.LegacyEventRenderer

open class LegacyCustomFieldCategory(override val acceptedMemberName: String,
                                     private val l10nTitleKey: String,
                                     private val l10nNullValueKey: String,
                                     val isMultiple: Boolean
                                     )
    : RendererProvidingCategory("LEGACY", LegacyEventRenderer()), ILegacyCustomFieldCategory, IssueMemberEventCategory {
    override fun getVal(entity: Entity?, nullValue: String): String {
        // Assignee links point to users, so their label is the visible name with login. Every
        // other member reads the entity's name property, with nullValue as the default.
        val name = if (acceptedMemberName == "assignee" && entity != null) {
            (entity.asPersistentClass() as UserImpl).getVisibleNameWithLogin(entity)
        } else {
            PrimitiveAssociationSemantics.get(entity, "name", String::class.java, nullValue) as String?
        }
        // A null name falls back to the localized lost-change message.
        return name ?: localizer.localizedMsg("Events.lost_change")
    }

    override fun match(e: Event): Boolean {
        return super<IssueMemberEventCategory>.match(e)
                && e.memberName == acceptedMemberName
    }

    fun getTitle(): String {
        return localizer.localizedMsg(l10nTitleKey)
    }

    override fun getNullValuePresentation(): String {
        // Wraps the localized empty-value text in angle brackets.
        return "<${localizer.localizedMsg(l10nNullValueKey)}>"
    }

    override fun getField(event: Event): IField? {
        return LegacyCustomField(getTitle(), isMultiple)
    }

    override fun wrapLink(linkedEntity: Entity): LegacyCustomFieldValue {
        // The null-value presentation is passed as the default for a missing name.
        return LegacyCustomFieldValue(getVal(linkedEntity, nullValuePresentation))
    }

    override fun wrapTarget(target: Entity): Issue {
        return super<IssueMemberEventCategory>.wrapTarget(target)
    }

    override fun getEntityType(): String {
        return super<IssueMemberEventCategory>.getEntityType()
    }


}
