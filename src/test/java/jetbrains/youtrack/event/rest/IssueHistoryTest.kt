/*
 * Builds the HistoryInput scenario, asks for the issue's history over HTTP as admin unless told
 * otherwise, and reads the JSON answer with Jackson as an array of snapshots. The first test
 * checks each snapshot's summary, updater and field values, and calls current() before and after
 * the request to show the request changed nothing. The second test checks the max and with
 * parameters and the 403, 401 and 404 answers.
 */
package jetbrains.youtrack.event.rest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.event.TestProgram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J13: GET /issue/{issue}/history, snapshots newest first; the store is left as it was. */
class IssueHistoryTest {
    /**
     * JUnit 5 makes a new test instance for each test method, so each test builds its own users,
     * project and issue history.
     */
    private val input = HistoryInput()

    /**
     * The query is appended as it stands, so a non-empty one must start with "?". Passing a null
     * login is how the tests get the 401 answer.
     */
    private fun history(query: String = "", login: String? = input.admin) =
        TestProgram.http("GET", "issue/${input.id}/history$query", login)

    /**
     * Takes the first field of that name and reads its "value" array, or its "link" array when
     * there is no "value". An element that is an object gives "" from asText, so its nested
     * "value" text is used. Gives null when the snapshot has no field of that name.
     */
    private fun JsonNode.field(name: String) = this["field"].firstOrNull { it["name"].asText() == name }?.let { f -> (f["value"] ?: f["link"]).map { it.asText().ifEmpty { it["value"].asText() } } }

    private fun current() = TestProgram.change(input.admin) {
        val e = input.issue.entity
        // The \$ stops Kotlin from reading a template here, so the link name is the literal
        // "$lrelates_to".
        listOf(input.issue.summary, input.issue.description, e.getLinks("tags").toList().size, e.getLinks("comments").map { it.getProperty("deleted") }, e.getLinks("\$lrelates_to").toList().size)
    }

    @Test
    fun `snapshots of the issue, newest first`() {
        val before = current()
        val answer = history()
        assertEquals(200, answer.code, answer.body)
        val snapshots = ObjectMapper().readTree(answer.body)
        // Three snapshots, newest first: the admin's last edit, alice's edit, and the issue as
        // created.
        assertEquals(listOf("Third", "Second", "First"), snapshots.map { it.field("summary")!!.single() })
        assertEquals(listOf(input.admin, input.alice, input.admin), snapshots.map { it.field("updaterName")!!.single() })
        // the oldest snapshot is the issue as created: no description, tag, custom field value or link
        val oldest = snapshots[2]
        assertEquals(listOf(null, null, null, null), listOf("description", "tags", input.note, "links").map { oldest.field(it) })
        assertEquals(listOf("n1"), snapshots[1].field(input.note))
        // The list field goes Sprout, then Seed, then absent, following setStage in HistoryInput.
        assertEquals(listOf(listOf("Sprout"), listOf("Seed"), null), snapshots.map { it.field(input.stage) })
        // Equal values after the request show that building the history left the summary,
        // description, tags, comments and links as they were.
        assertEquals(before, current())
    }

    @Test
    fun `max and with`() {
        // "SUMMARY" in capitals still selects only the summary field, and max=1 keeps only the
        // newest snapshot.
        val one = ObjectMapper().readTree(history("?max=1&with=SUMMARY").body)
        assertEquals(1, one.size())
        assertEquals(listOf("summary"), one[0]["field"].map { it["name"].asText() })
        val two = ObjectMapper().readTree(history("?max=2&with=summary&with=description").body)
        // Giving "with" twice asks for both fields. The description is "Text" in both of the two
        // newest snapshots.
        assertEquals(listOf(listOf("Third"), listOf("Text"), listOf("Second"), listOf("Text")), two.flatMap { s -> listOf(s.field("summary"), s.field("description")) })
        // max=0 returns all three snapshots, so zero sets no limit.
        assertEquals(3, ObjectMapper().readTree(history("?max=0").body).size())
        assertEquals(403, history(login = input.bob).code)
        assertEquals(401, history(login = null).code)
        assertEquals(404, TestProgram.http("GET", "issue/NOPE-1/history", input.admin).code)
    }
}
