/*
 * Tests the REST event feed on the history given by HistoryInput, reading the JSON bodies with
 * Jackson. The issue feed must start with an ADD and show the summary going from First to Second
 * to Third. The paged feed must start at a given local id. The debug view must list the same event
 * ids as the store, and DELETE by entity id must remove an event. The second test checks the
 * status each endpoint gives to admin, alice, bob, no user and unknown ids.
 */
package jetbrains.youtrack.event.rest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J14: the event feed GET /event, /event/issueEvents/{issue}, /event/debug/{issue}, DELETE /event/{event}. */
class EventFeedTest {
    /**
     * Both tests read this input's issue, id and users.
     */
    private val input = HistoryInput()
    private val json = ObjectMapper()

    /** The issue's persistent events: local id and entity id. */
    private fun events() = TestProgram.change(input.admin) {
        // Pairs the local id, used by the feed's from parameter and the debug evId, with the
        // entity id string used in DELETE paths.
        EventMethods.getPersistentEventsDirect(input.issue.entity, null).map { it.id.localId to it.toIdString() }
    }

    @Test
    fun `the event feed`() {
        val issueEvents = json.readTree(TestProgram.http("GET", "event/issueEvents/${input.id}", input.admin).body)
        assertEquals("ADD", issueEvents[0]["type"].asText())
        // Summary changes become oldValue>newValue strings; for example, "First>Second".
        val summaries = issueEvents.filter { it["change"]?.get("member")?.asText() == "summary" }.map { it["change"]["oldValue"].asText() + ">" + it["change"]["newValue"].asText() }
        assertEquals(listOf("First>Second", "Second>Third"), summaries)

        val first = events().first().first
        val page = json.readTree(TestProgram.http("GET", "event?from=$first&maxResults=2", input.admin).body)
        // from is inclusive, and maxResults=2 gives the first event's id and the next one.
        assertEquals(listOf(first, first + 1), page.map { it["id"].asLong() })
        // compact: also the events with no property values (ADD, links)
        val compact = TestProgram.http("GET", "event?from=$first&maxResults=100&compact=true", input.admin)
        assertEquals(200, compact.code, compact.body)
        assertTrue(json.readTree(compact.body).any { it["oldVal"].isNull && it["newVal"].isNull }, compact.body)
        // The summary change also appears in compact form, with Third as its newVal.
        assertTrue(json.readTree(compact.body).any { it["member"]?.asText() == "summary" && it["newVal"].asText() == "Third" }, compact.body)

        val debug = json.readTree(TestProgram.http("GET", "event/debug/${input.id}", input.admin).body)
        assertEquals(events().map { it.first }, debug.map { it["evId"].asLong() })

        val (local, entityId) = events().last()
        // The newest event is deleted by its entity id string.
        assertEquals(200, TestProgram.http("DELETE", "event/$entityId", input.admin).code)
        assertTrue(events().none { it.first == local })
    }

    @Test
    fun `who may use the feed`() {
        val entityId = events().first().second
        assertEquals(403, TestProgram.http("GET", "event", input.alice).code)
        assertEquals(403, TestProgram.http("GET", "event/debug/${input.id}", input.alice).code)
        assertEquals(403, TestProgram.http("DELETE", "event/$entityId", input.alice).code)
        // With no user the feed answers 401, not 403.
        assertEquals(401, TestProgram.http("GET", "event", null).code)
        // bob is refused the issue feed while alice gets it; alice is still refused the feed,
        // debug and delete above.
        assertEquals(403, TestProgram.http("GET", "event/issueEvents/${input.id}", input.bob).code)
        assertEquals(200, TestProgram.http("GET", "event/issueEvents/${input.id}", input.alice).code)
        for (path in listOf("event/issueEvents/NOPE-1", "event/debug/NOPE-1")) {
            assertEquals(404, TestProgram.http("GET", path, input.admin).code, path)
        }
        // An id that matches no event and one that does not parse both answer 404.
        assertEquals(404, TestProgram.http("DELETE", "event/999-999", input.admin).code)
        assertEquals(404, TestProgram.http("DELETE", "event/nonsense", input.admin).code)
    }
}
