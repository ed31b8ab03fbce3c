package jetbrains.youtrack.event.persistent

/** Keeps its event streams alive: called every ping period. */
interface PingHandler {
    fun handlePing()
}
