/*
 * Exposes an issue's persistent events as a query typed over XdAbstractEvent, built from
 * EventMethods' direct lookup.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

val XdIssue.persistentEvents: XdQuery<XdAbstractEvent>
    get() = EventMethods.getPersistentEventsDirect(entity, null).asQuery(XdAbstractEvent)
