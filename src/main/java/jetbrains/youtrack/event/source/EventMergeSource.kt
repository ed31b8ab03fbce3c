/*
 * Combines the registered event sources into a single stream, either of raw events or of merges
 * built over those events. On each iterator() call, every public method filters the sources again
 * and builds a new SourceMergeIterator, so each pass queries the sources afresh. The boolean flag
 * picks the direction: true is direct and false is reverse. The merge methods wrap the source
 * iterator in the matching direct or reverse merge iterator and pass the same flag to every
 * EventMergeImpl they create.
 */
package jetbrains.youtrack.event.source

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.merge.MergeDirectIterator
import jetbrains.youtrack.event.merge.MergeReverseIterator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventMergeSource")
class EventMergeSource {
    @Autowired
    lateinit var sources: Collection<EventSource>

    fun getReverseEventMerges(selector: EventSelector, types: Set<String>? = null): Iterable<EventMerge> {

        return object : Iterable<EventMerge> {

            override fun iterator(): Iterator<EventMerge> {

                return object : MergeReverseIterator(SourceMergeIterator(getFilteredSources(selector, types), selector, false)) {

                    /**
                     * Called by MergeReverseIterator whenever it needs a new merge, here one that
                     * is marked as reverse.
                     */
                    override fun createMerge(author: Entity, issue: Entity): EventMergeImpl {
                        return EventMergeImpl(author, issue, false)
                    }
                }
            }
        }

    }

    fun getDirectEventMerges(selector: EventSelector, types: Set<String>? = null): Iterable<EventMerge> {

        return object : Iterable<EventMerge> {

            override fun iterator(): Iterator<EventMerge> {
                return object : MergeDirectIterator(SourceMergeIterator(getFilteredSources(selector, types), selector, true)) {
                    override fun createMerge(author: Entity, issue: Entity): EventMergeImpl {
                        return EventMergeImpl(author, issue, true)
                    }
                }
            }
        }
    }

    fun getReverseEvents(selector: EventSelector): Iterable<Event> {
        return object : Iterable<Event> {
            override fun iterator(): Iterator<Event> {
                return SourceMergeIterator(getFilteredSources(selector), selector, false)
            }
        }
    }

    fun getDirectEvents(selector: EventSelector): Iterable<Event> {
        return object : Iterable<Event> {
            override fun iterator(): Iterator<Event> {
                return SourceMergeIterator(getFilteredSources(selector), selector, true)
            }
        }
    }

    @Suppress("DuplicatedCode")
    internal fun getFilteredSources(selector: EventSelector, types: Set<String>? = null): Collection<EventSource> {
        return (if (types == null) this.sources else this.sources.filter{types.contains(it.type)}).
                        filter{it.matchCategories(selector)}

    }
}
