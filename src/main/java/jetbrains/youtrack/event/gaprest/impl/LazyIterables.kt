package jetbrains.youtrack.event.gaprest.impl

/** The elements matching [predicate], computed anew on each iteration. */
fun <T> Iterable<T>.filterLazy(predicate: (T) -> Boolean): Iterable<T> {
    val source = this
    // Wraps rather than copies: each iteration rereads the source and reruns the predicate.
    return Iterable { source.asSequence().filter(predicate).iterator() }
}

/** The elements transformed, computed anew on each iteration. */
fun <T, R> Iterable<T>.mapLazy(transform: (T) -> R): Iterable<R> {
    val source = this
    return Iterable { source.asSequence().map(transform).iterator() }
}
