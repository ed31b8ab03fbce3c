package jetbrains.youtrack.persistent.listeners

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import org.springframework.stereotype.Component

/**
 * A flushed change of a reported issue by a signed-in user stamps the issue with its time and
 * author ("updated", "updatedBy"); changes with nobody signed in (migrations) keep the stamps.
 */
@Component
class IssueUpdatedListener : LocalXdListener<XdIssue>() {
    override fun updatedSync(old: XdIssue, current: XdIssue) {
        val author = getLoggedInUserOrNull() ?: return
        // Drafts and deleted issues keep their stamps.
        if (current.isReported) {
            current.updated = System.currentTimeMillis()
            // author is a raw entity; wrap gives the typed user the link needs.
            current.updatedBy = XdUser.wrap(author)
        }
    }
}
