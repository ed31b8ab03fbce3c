/*
 * Checks which associations from AbstractPersistentEvent the model metadata holds: the target ends
 * and the ends of existing link types from the start, and the added_/removed_ ends of a link type
 * created during the test. ends returns the given names that any of the four target types has as
 * an association, so a result equal to the input list means every end exists.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J3: the event associations the model metadata holds from the start, and those of a link type added later. */
class EventConstraintsTest {

    private fun ends(vararg names: String) = TestProgram.app.let {
        val metaData = DnqUtils.getModelMetaData() as ModelMetaDataImpl
        names.filter { name -> listOf("Issue", "IssueComment", "IssueAttachment", "PersistentEvent").any { metaData.hasAssociation("AbstractPersistentEvent", it, name) } }
    }

    @Test
    fun `target and link ends exist at start and for a link type added later`() {
        val targets = arrayOf("target_Issue", "target_IssueComment", "target_IssueAttachment")
        assertEquals(targets.toList(), ends(*targets))
        val depends = arrayOf("added_\$ldepends_on", "removed_\$ldepends_on", "added_\$lis_required_for", "removed_\$lis_required_for")
        assertEquals(depends.toList(), ends(*depends))

        val role = TestProgram.unique("blocks")
        // The link ends are named "$l" plus the role, with spaces turned into underscores. The
        // outward name "<role> by" therefore gives "<role>_by", just as "is required for" gives
        // is_required_for above.
        val later = arrayOf("added_\$l$role", "removed_\$l$role", "added_\$l${role}_by", "removed_\$l${role}_by")
        // Before the link type exists, none of its four ends is known to the metadata.
        assertTrue(ends(*later).isEmpty())
        TestProgram.change("root") { XdIssueLinkPrototype.findOrCreate(TestProgram.unique("Block"), role, "${role} by") }
        assertEquals(later.toList(), ends(*later))
    }
}
