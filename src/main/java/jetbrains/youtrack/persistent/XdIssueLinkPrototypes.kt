/*
 * Typed views of issue link types in three classes. An abstract base holds the shared
 * association-name lookup, a live prototype can be found or created and can link two issues, and a
 * removed prototype has no operations of its own. Each call casts mpsType to the matching Impl
 * class and passes the raw entities.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.AbstractIssueLinkPrototypeImpl
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.links.persistent.RemovedIssueLinkPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity

/** A type of issue link (see AbstractIssueLinkPrototypeImpl). */
abstract class XdAbstractIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<AbstractIssueLinkPrototypeImpl, XdAbstractIssueLinkPrototype>()

    /** The name of the issue link of the outward or the inward side. */
    fun getAssociationName(outward: Boolean): String =
        (mpsType as AbstractIssueLinkPrototypeImpl).getAssociationName(outward, entity)
}

class XdIssueLinkPrototype(entity: Entity) : XdAbstractIssueLinkPrototype(entity) {
    companion object : XdLegacyEntityType<IssueLinkPrototypeImpl, XdIssueLinkPrototype>() {
        /**
         * The entity comes from IssueLinkPrototypeImpl.findOrCreate with the name and both
         * direction texts; the test passes one text for both directions.
         */
        fun findOrCreate(name: String, sourceToTarget: String, targetToSource: String): XdIssueLinkPrototype =
            wrap(IssueLinkPrototypeImpl.findOrCreate(name, sourceToTarget, targetToSource))
    }

    /** Links the issues: from's outward side to to. */
    fun link(from: XdIssue, to: XdIssue) = (mpsType as IssueLinkPrototypeImpl).link(from.entity, to.entity, entity)
}

class XdRemovedIssueLinkPrototype(entity: Entity) : XdAbstractIssueLinkPrototype(entity) {
    companion object : XdLegacyEntityType<RemovedIssueLinkPrototypeImpl, XdRemovedIssueLinkPrototype>()
}
