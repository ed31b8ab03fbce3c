package jetbrains.youtrack.event.rest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.event.TestProgram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J12: GET /issue/{issue}/changes, one group per author and idle time. */
class IssueChangesTest {
    private val input = HistoryInput()

    /**
     * The accept header chooses a JSON or an XML answer.
     */
    private fun changes(login: String?, accept: String = "application/json") =
        TestProgram.http("GET", "issue/${input.id}/changes", login, accept)

    /** name -> [oldValue, newValue] (or value) of one change group's fields. */
    private fun fields(group: JsonNode) = group["field"].associate { it["name"].asText() to (it["oldValue"]?.toString() + " -> " + it["newValue"]?.toString()).takeIf { _ -> it.has("newValue") }.orEmpty().ifEmpty { it["value"].asText() } }

    /** All of one change group's fields of that name, as text. */
    private fun all(group: JsonNode, name: String) = group["field"].filter { it["name"].asText() == name }.toString()

    @Test
    fun `changes of an issue in JSON and XML`() {
        val json = changes(input.admin)
        assertEquals(200, json.code, json.body)
        val root = ObjectMapper().readTree(json.body)
        assertEquals(input.id, root["issue"]["id"].asText())
        // Two groups are expected: alice's change and the admin's second one. The creation forms
        // no group.
        val groups = root["change"]
        // the issue is stamped by its last change: the admin's
        val issue = root["issue"]["field"].associate { it["name"].asText() to it["value"]?.get(0)?.asText() }
        assertEquals(input.admin, issue["updaterName"])
        // The issue's "updated" is not earlier than that of its last change group.
        assertTrue(issue.getValue("updated")!!.toLong() >= fields(groups[1]).getValue("updated").toLong(), issue.toString())
        assertEquals(listOf(input.alice, input.admin), groups.map { fields(it)["updaterName"] })
        val alice = fields(groups[0])
        assertEquals("[\"First\"] -> [\"Second\"]", alice["summary"])
        // the custom field had no value: shown by the null text of the field in the issue's project then
        assertEquals("[\"No note\"] -> [\"n1\"]", alice[input.note])
        assertEquals(listOf("Alice says"), groups[0]["comment"].map { it["text"].asText() })
        val admin = fields(groups[1])
        assertEquals("[\"Second\"] -> [\"Third\"]", admin["summary"])
        // The link is recognised by the project prefix of the issue id, since the linked issue is
        // in the same project.
        assertTrue(admin["links"]!!.contains(input.id.substringBefore('-')), admin["links"])
        // Attachments may come in more than one field entry, so all() searches every one of them.
        assertTrue(all(groups[1], "attachments").let { it.contains("a.txt") && it.contains("secret.txt") }, admin["attachments"])
        assertEquals(listOf("Secret"), groups[1]["comment"].map { it["text"].asText() })

        val xml = changes(input.admin, "application/xml")
        assertEquals(200, xml.code, xml.body)
        assertTrue(xml.body.startsWith("<?xml") && xml.body.contains("<changes>"), xml.body)
        // As in JSON, there are two change groups.
        assertEquals(2, Regex("<change>").findAll(xml.body).count(), xml.body)
        // In XML the values are bare text, not the quoted arrays of JSON.
        assertTrue(xml.body.contains("<oldValue>First</oldValue><newValue>Second</newValue>"), xml.body)
    }

    @Test
    fun `who may read the changes and what they see`() {
        // carol may read the issue but not the comment for devs, nor the link to the devs-only issue
        val carol = ObjectMapper().readTree(changes(input.carol).body)["change"]
        assertEquals(listOf("Alice says"), carol.flatMap { g -> g["comment"].map { it["text"].asText() } })
        // A links field may still be present for carol, but with an empty newValue.
        assertTrue(carol.none { g -> g["field"].any { it["name"].asText() == "links" && it["newValue"].size() > 0 } }, carol.toString())
        // nor the attachment for devs, nor a change of alice's own tag
        assertTrue(carol.none { all(it, "attachments").contains("secret.txt") || all(it, "tags") != "[]" }, carol.toString())
        // alice may see both comments and the link
        val alice = ObjectMapper().readTree(changes(input.alice).body)["change"]
        assertEquals(listOf("Alice says", "Secret"), alice.flatMap { g -> g["comment"].map { it["text"].asText() } })
        assertTrue(alice.any { g -> g["field"].any { it["name"].asText() == "links" && it["newValue"].size() > 0 } }, alice.toString())
        // Alice sees the devs-only attachment and the change of her own tag.
        assertTrue(alice.any { all(it, "attachments").contains("secret.txt") } && alice.any { all(it, "tags") != "[]" }, alice.toString())

        // Bob may read nothing and gets 403; no login gives 401; an unknown issue gives 404.
        assertEquals(403, changes(input.bob).code)
        assertEquals(401, changes(null).code)
        assertEquals(404, TestProgram.http("GET", "issue/NOPE-1/changes", input.admin).code)
    }
}
