package jetbrains.youtrack.gaprest.db.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable as queryAsIterable

/**
 * The query's entities, as an Iterable read afresh on each iteration.
 */
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = queryAsIterable()
