/*
 * Checks how issue activities present fields that are no longer ordinary custom fields. The first
 * case sets priority and fix versions directly as issue links; the second deletes a custom field's
 * prototype and replaces it with a RemovedCustomFieldPrototype entity. The first test builds such
 * an issue, asks activitiesDistinct for the legacy and custom field categories, and reads the JSON
 * items keyed by targetMember. The second test works inside one transaction with
 * filterFieldAwareCollection: only a LegacyCustomField is wrapped as a LegacyFilterField, and the
 * aware with the legacy wildcard finds nothing and refuses to save.
 */
package jetbrains.youtrack.event.category

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.PredefinedField
import jetbrains.charisma.keyword.filterFieldAwareCollection
import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.category.legacy.LegacyCustomField
import jetbrains.youtrack.event.category.legacy.LegacyFilterField
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** J21: old (legacy) and removed custom fields as search fields. */
class SearchFieldsTest {

    @Test
    fun `legacy and removed custom fields keep their search field`() {
        // A unique name keeps repeated runs from sharing the field, and findByName looks the field
        // up by it.
        val gone = TestProgram.unique("Gone")
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            UserRoleImpl.grant(root.entity, null, *Permission.values())
            val project = XdProject.new("Search", TestProgram.unique("SRC"), root)
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(gone, "string"), null)
            XdIssue.new(project, root, "Old fields")
        }
        TestProgram.change("root") {
            // an issue of an old version: priority and fix versions were links of the issue
            issue.entity.setLink("priority", XdBundle.new(TestProgram.unique("prio"), "Major").entity.getLinks("children").first())
            // Both children become fixVersions links, so the activity adds two values.
            XdBundle.new(TestProgram.unique("versions"), "1.0", "2.0").entity.getLinks("children").forEach { issue.entity.addLink("fixVersions", it) }
            // A value is set so that the field has an event before it is removed.
            XdCustomFieldPrototype.findByName(gone)!!.setValue(issue, "soon gone")
        }
        // the custom field is removed; its events stay, naming a removed prototype
        val prototypeId = TestProgram.change("root") {
            val prototype = XdCustomFieldPrototype.findByName(gone)!!
            // Made in the current transient session, copying name, typeName and prototypeId from
            // the prototype before it is deleted; the !! fails the test if any of them is absent.
            val removed = DnqUtils.getCurrentTransientSession()!!.newEntity("RemovedCustomFieldPrototype")
            listOf("name", "typeName", "prototypeId").forEach { removed.setProperty(it, prototype.entity.getProperty(it)!!) }
            prototype.entity.delete()
            // Its id is what the removed field's customFieldPrototype must report.
            removed.toIdString()
        }
        val id = TestProgram.change(null) { issue.idReadable }
        val answer = TestProgram.http("GET", "api/issues/$id/activitiesDistinct?categories=LegacyPriorityCategory,LegacyFixVersionsCategory,CustomFieldCategory", "root")
        // associateBy keeps the last item for each targetMember, so every member checked below is
        // expected once.
        val items = ObjectMapper().readTree(answer.body).associateBy { it["targetMember"].asText() }

        val priority = items.getValue("priority")
        // Priority comes out as a single-valued field whose id, presentation and first alias are
        // all Priority.
        assertEquals(listOf("Priority", "Priority", "Priority", "false"), listOf(priority["field"]["id"], priority["field"]["presentation"],
                priority["field"]["baseField"]["aliases"][0]["name"], priority["field"]["baseField"]["multivalue"]).map { it.asText() })
        assertEquals(listOf("Major"), priority["added"].map { it["name"].asText() })
        val versions = items.getValue("fixVersions")
        assertEquals("Fixed in version", versions["field"]["id"].asText())
        assertTrue(versions["field"]["baseField"]["multivalue"].asBoolean())
        // Sorted because the two added versions may come in either order.
        assertEquals(listOf("1.0", "2.0"), versions["added"].map { it["name"].asText() }.sorted())
        // The removed field's activity is keyed by the __CUSTOM_FIELD__ prefix plus the field's
        // name.
        val removedField = items.getValue("__CUSTOM_FIELD__$gone")["field"]
        assertEquals(listOf(gone, gone, gone, prototypeId), listOf(removedField["id"], removedField["baseField"]["presentation"],
                removedField["baseField"]["aliases"][0]["name"], removedField["baseField"]["customFieldPrototype"]).map { it.asText() })
    }

    @Test
    fun `only legacy fields are served by the legacy kind, which stores none`() {
        TestProgram.change(null) {
            val legacy = filterFieldAwareCollection.wrap(LegacyCustomField("State"))
            assertTrue(legacy is LegacyFilterField)
            assertEquals("State", legacy.id)
            // A predefined field is not wrapped as legacy.
            assertFalse(filterFieldAwareCollection.wrap(PredefinedField("summary", false, 1)) is LegacyFilterField)
            // single fails unless exactly one aware has the legacy wildcard.
            val aware = filterFieldAwareCollection.awares.single { it.typeWildCard == "legacy" }
            assertNull(aware.find("State"))
            // Saving a legacy field as a filter field throws, and the exact message is checked.
            val refused = assertThrows(UnsupportedOperationException::class.java) { aware.setFilterField(XdUser.findOrCreate("root").entity, "field", legacy.baseField) }
            assertEquals("Could not save legacy custom field as a filter field", refused.message)
        }
    }
}
