/*
 * Records the nanoseconds elapsed between successive checkpoint calls, keyed by name in call
 * order; the first interval starts at construction. formatNanos turns 1500000 into "1.500 ms".
 */
package jetbrains.charisma.smartui.content

/** Durations between checkpoints, in nanoseconds, by checkpoint name. */
class Timings {
    val data = LinkedHashMap<String, Any>()
    private var last = System.nanoTime()

    fun checkpoint(name: String) {
        val now = System.nanoTime()
        data[name] = now - last
        last = now
    }

    companion object {
        @JvmStatic
        fun formatNanos(nanos: Long): String = String.format(java.util.Locale.ENGLISH, "%.3f ms", nanos / 1e6)
    }
}
