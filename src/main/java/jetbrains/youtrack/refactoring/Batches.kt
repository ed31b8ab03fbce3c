package jetbrains.youtrack.refactoring

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

/** Hands each entity of the query to [action], in pieces of [batchSize] committed one by one. */
fun <T : XdEntity> processInBatches(query: XdQuery<T>, message: String, batchSize: Int, action: (T) -> Unit) {
    // The query is read inside the first piece's transaction.
    processInBatches(query.asIterable(), message, batchSize, action)
}

/** Same as the top-level form, called on the query. */
@JvmName("processQueryInBatches")
fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, batchSize: Int = 1000, action: (T) -> Unit) {
    // Four arguments select the top-level query form, not this extension, so there is no
    // recursion.
    processInBatches(this, message, batchSize, action)
}
