/*
 * Derives the event link names for issue link prototypes. Each prototype contributes both of its
 * directions, and each direction's association name yields an added-link name and a removed-link
 * name.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.youtrack.persistent.XdAbstractIssueLinkPrototype

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList

// added and removed link association names of events, for both directions of every prototype
internal fun XdQuery<XdAbstractIssueLinkPrototype>.mapAssociationNames(): List<String> =
        toList().flatMapTo(mutableListOf(), XdAbstractIssueLinkPrototype::getAssociationNames)

/**
 * Always four names per prototype, in the order outward added, outward removed, inward added,
 * inward removed.
 */
internal fun XdAbstractIssueLinkPrototype.getAssociationNames(): List<String> =
        listOf(true, false).flatMapTo(mutableListOf()) { outward ->
            getAssociationName(outward).let {
                listOf(
                        AbstractPersistentEventImpl.getAddedLinkName(it),
                        AbstractPersistentEventImpl.getRemovedLinkName(it)
                )
            }
        }
