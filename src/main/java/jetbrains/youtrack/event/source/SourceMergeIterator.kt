package jetbrains.youtrack.event.source

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource

/**
 * Merge events from multiple event sources using merge sort algorithm.
 *
 * @param direct - defines which queries sources, getDirectEvents() or getReverseEvents()
 * Direct order:  from past to present; Reverse order: from present to past
 */
public class SourceMergeIterator(
        eventSources: Collection<EventSource>,
        private val selector: EventSelector,
        public val direct: Boolean) : Iterator<Event> {

    /*
     * Ordered map; comparator orders by nearest time, then by event source ordinal to switch between sources
     */
    private val buffers: HashMap<EventSource, Event> = linkedMapOf<EventSource, Event>()

    /**
     * Each source's events are requested here, in the constructor, not lazily on the first
     * hasNext().
     */
    private val iterators: Map<EventSource, Iterator<Event>> = eventSources.map{ Pair(it, getEventIterator(it)) }.toMap()

    override fun hasNext(): Boolean {
        iterators.forEach {
            // Each source keeps at most one pending event. A source is pulled only after its
            // previous event was popped.
            if (buffers[it.key] == null && it.value.hasNext()) {
                buffers[it.key] = it.value.next()
            }
        }
        // This is false only once every buffer is empty and every source is exhausted.
        return buffers.isNotEmpty()
    }

    override fun next(): Event {
        if (!hasNext()) throw NoSuchElementException()
        return popFromBuffer()
    }

    private fun getEventIterator(source: EventSource): Iterator<Event> {
        return if (direct) source.getDirectEvents(selector).iterator() else source.getReverseEvents(selector).iterator()
    }

    private fun popFromBuffer():Event {
        // Direct order takes the earliest pending event and reverse order takes the latest. Equal
        // timestamps fall back to source ordinal.
        val next = if (direct) buffers.minWith(COMPARATOR) else buffers.maxWith(COMPARATOR)
        // Clearing the slot lets the next hasNext() refill it from the same source.
        buffers.remove(next!!.key)
        return next.value
    }


    companion object {
        /**
         * Comparator defines nearest entry by time (first priority), or by source's ordinal (second priority)
         */
        private val COMPARATOR: Comparator<Map.Entry<EventSource, Event>> = Comparator { e1, e2 ->
            val timestamp = e1.value.timestamp.compareTo(e2.value.timestamp)
            // Ties are ordered by ordinal, so sources with equal ordinals and timestamps have no
            // defined order between them.
            if (timestamp != 0) timestamp else e1.key.ordinal.compareTo(e2.key.ordinal)
        }
    }

}
