/*
 * Wraps a comment event so it is shown only to users who can read the target comment, and narrows
 * its attachment links to the ones that pass an attachment access check. isVisible reads the
 * target as an XdIssueComment and also requires the parent class's visibility. filterVisibleLinks
 * does no work when called: it returns an Iterable whose iterators walk the source attachments one
 * by one, running the access check only as elements are asked for.
 */
package jetbrains.youtrack.event.security

import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd
import java.util.NoSuchElementException

class CommentAttachmentsProxyEvent(event: Event, category: EventCategory) : AssociationProxyEvent<Entity>(event, category) {
    override fun isVisible(): Boolean {
        // The comment READ check comes first, so super.isVisible() is evaluated only when the
        // comment itself is readable.
        return (target.toXd<XdIssueComment>()).isAccessible(Operation.READ) && super.isVisible()
    }

    override fun filterVisibleLinks(attachments: Iterable<Entity>): Iterable<Entity> {

        // Lazily filters the attachments down to the ones the current user may access
        return object : Iterable<Entity> {
            override fun iterator(): Iterator<Entity> {

                return object : Iterator<Entity> {
                    private val itr = attachments.iterator()
                    /**
                     * A null value means the next accessible element has not been looked for yet;
                     * true or false caches the result of that search until next() uses it.
                     */
                    private var hasNext: Boolean? = null
                    private var nextElement: Entity? = null

                    override fun next(): Entity {
                        if (hasNext == null) {
                            // Lets callers call next() without calling hasNext() first, by running
                            // the same lookahead.
                            hasNext()
                        }
                        if (hasNext != true) {
                            throw NoSuchElementException()
                        }
                        // Clearing the cache makes the next hasNext() move past the element just
                        // returned instead of returning it again.
                        hasNext = null
                        return nextElement!!
                    }

                    override fun hasNext(): Boolean {
                        if (hasNext == null) {
                            hasNext = false
                            while (itr.hasNext()){
                                val next = itr.next()
                                // Attachments that fail the check are skipped, not returned. For a
                                // source [a, b, c] where only b is denied, the iterator yields a,
                                // then c, then hasNext() is false.
                                if (IssueAttachmentImpl.checkAccess(next)) {
                                    nextElement = next
                                    hasNext = true
                                    break
                                }
                            }
                        }
                        return hasNext!!
                    }
                }
            }
        }

    }

}
