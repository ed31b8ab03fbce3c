package jetbrains.youtrack.event.security

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.rest.HistoryInput
import jetbrains.youtrack.event.rollback.EventRollbackService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J9: each event gets its category; a user sees only what they may. */
class VisibilityTest {
    private val input = HistoryInput()

    /** As the user: category name -> what of the events of that category the user sees. */
    private fun seen(login: String) = TestProgram.change(login) {
        val service = ServiceLocator.getBean("eventRollbackService") as EventRollbackService
        // Reversing puts the events oldest first, so each list follows the order of the changes.
        // Each event's category wraps it as seen by the current user.
        service.reconstructInMemoryReversedEvents(input.issue.entity).reversed().map { it.category.createProxyEvent(it) }
            .groupBy({ it.category.name }, { e ->
                if (!e.isVisible) "hidden" else if (e.isPropertyChange) "${e.newPropertyValue}" else e.addedLinks.count().toString()
            })
    }

    @Test
    fun `categories and what each user sees`() {
        val alice = seen(input.alice)
        // In CUSTOM_FIELD, "n1" is the note, and Seed and Sprout each count 1 added link. Comments
        // and attachments count 0 added links.
        assertEquals(mapOf("CREATED" to listOf("0"), "CUSTOM_FIELD" to listOf("n1", "1", "1"), "DESCRIPTION" to listOf("Text"), "SUMMARY" to listOf("Second", "Third"),
            "TAGS" to listOf("1"), "COMMENTS" to listOf("0", "0"), "LINKS" to listOf("1"), "ATTACHMENTS" to listOf("0", "0")), alice)
        val carol = seen(input.carol)
        // not carol's tag, a comment for devs, a link to an issue for devs and an attachment for devs
        assertEquals(alice + mapOf("TAGS" to listOf("hidden"), "COMMENTS" to listOf("0", "hidden"), "LINKS" to listOf("hidden"), "ATTACHMENTS" to listOf("0", "hidden")), carol)
    }
}
