/*
 * On start, makes sure the four standard link types exist, within one transaction; stop does
 * nothing. findOrCreate also registers both issue link ends with the model on each start, existing
 * types included.
 */
package jetbrains.charisma.links.persistent

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import org.springframework.stereotype.Component

/** Makes sure the standard issue link types exist. */
@Component("issueLinkPrototypeInit")
class IssueLinkPrototypeInit : AppLifecycleListener {
    override fun start() {
        DnqUtils.getTransientStore().transactional {
            // Both roles are "relates to", so both sides share the name "$lrelates_to".
            IssueLinkPrototypeImpl.findOrCreate("Relates", "relates to", "relates to")
            IssueLinkPrototypeImpl.findOrCreate("Depend", "depends on", "is required for")
            IssueLinkPrototypeImpl.findOrCreate("Duplicate", "duplicates", "is duplicated by")
            IssueLinkPrototypeImpl.findOrCreate("Subtask", "parent for", "subtask of")
        }
    }

    override fun stop() {}
}
