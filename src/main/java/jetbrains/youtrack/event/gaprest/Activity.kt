package jetbrains.youtrack.event.gaprest

/**
 * Generic activity interface
 */
interface Activity
