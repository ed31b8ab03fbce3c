package jetbrains.youtrack.event.persistent

/**
 * How an issue's history is made up, as read: DEFAULT (real events only, no type stored),
 * ONLY_IMPORTED, SEQUENTIAL_IMPORTED_REAL (imported events, then real ones), LAYERED (both, mixed
 * by time) or ERROR (an unknown stored type).
 */
enum class InMemoryEventSequenceType {
    /**
     * ERROR is a value, not an exception, so readers have to handle it.
     */
    DEFAULT, ONLY_IMPORTED, SEQUENTIAL_IMPORTED_REAL, LAYERED, ERROR
}
