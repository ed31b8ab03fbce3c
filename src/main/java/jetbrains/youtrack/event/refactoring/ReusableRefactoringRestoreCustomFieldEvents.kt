/*
 * Helpers for the custom-field-event restore step: they turn events into JSON shapes, build
 * queries for issues that are neither drafts nor deleted, look up projects and prototypes by name,
 * and index bundle elements by name. Several helpers open their own transaction on the transient
 * store from DnqUtils.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlin.sequences.last

internal fun List<XdRealEvent>.toJson(): EventListJson {
    // The list's timestamp comes from the last event in XdRealEvent.all(), not from this list, and
    // last() throws if the store holds no events.
    return EventListJson(
        this.map { event -> event.toJson() },
        XdRealEvent.all().asSequence().last().timestamp
    )
}

private fun XdIssue.toJson(): IssueJson {
    return IssueJson(idReadable, null)
}

internal fun XdRealEvent.toJson(): EventJson {
    return EventJson(
        entityId.let {
            EntityIdJson(
                it.typeId,
                it.localId
            )
        },
        addedLinks.map { (it.toXd() as XdField).name },
        removedLinks.map { (it.toXd() as XdField).name }
    )
}

internal fun getNonDraftIssues(projects: List<XdProject>?): XdQuery<XdIssue> {
    val isNonDraftIssueNode: NodeBase =
        (XdIssue::draftOwner eq null) and
        (XdIssue::deleted ne true)

    val issuesNode =
        projects?.let {
            // For projects A and B the node is (project = A or project = B) and non-draft and
            // non-deleted; a null list drops the project filter, while an empty list makes reduce
            // throw.
            it.map { p -> LinkEqual("project", p.entity) }
                .reduce<NodeBase, LinkEqual>{ v1, v2 -> Or(v1, v2)}
                .and(isNonDraftIssueNode) ?: isNonDraftIssueNode
        } ?: isNonDraftIssueNode

    return XdIssue.query(issuesNode)
}

internal val XdProject.nonDraftIssues: XdQuery<XdIssue>
    get() {
        val isNonDraftIssuesNode =
            (XdIssue::project eq this) and
            (XdIssue::draftOwner eq null) and
            (XdIssue::deleted ne true)

        return XdIssue.query(isNonDraftIssuesNode)
    }

/**
 * When no project has this short name, a RuntimeException is thrown.
 */
internal fun findProject(projectName: String): XdProject = DnqUtils.getTransientStore().transactional {
    XdProject.filter { it.shortName eq projectName }.firstOrNull()
    ?: throw RuntimeException("Could not find project with short name `$projectName`")
}

internal fun findPrototype(name: String): XdCustomFieldPrototype {
    return XdCustomFieldPrototype.filter { it.name eq name }.firstOrNull()
    ?: throw RuntimeException("Could not find prototype with name [$name]")
}

internal fun createBundleElementsMap(fields: List<XdBundleProjectCustomField>): Map<String, Map<String, XdField>> {
    return DnqUtils.getTransientStore().transactional {
        // Keys are prototype ids, and the inner maps key bundle children by name; with duplicate
        // names, associate and associateBy keep the last entry.
        fields.associate { field ->
            Pair(
                field.prototype.id,
                field.bundle.children.asSequence().associateBy { it.name }
            )
        }
    }
}

internal fun XdCustomFieldPrototype.toEventsQueryNode(): PropertyEqual {
    return DnqUtils.getTransientStore().transactional {
        // Matches events whose memberName property equals this prototype's id.
        PropertyEqual("memberName", id)
    }
}
