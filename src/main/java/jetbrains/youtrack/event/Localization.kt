/*
 * Exposes localized message lookups for event notifications: two take one argument that fills the
 * {time} placeholder, and the lost-change message takes none.
 */
package jetbrains.youtrack.event

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1

object Localization : LocalizationMessagesContainer {
    val issueResolvedAt: (Any) -> String by localize1("IssueResolvedEventAdapter.Issue_was_resolved_at_{time}")

    val issueCreatedAt: (Any) -> String by localize1("IssueCreatedEventAdapter.Issue_was_created_at_{time}")
    val lostChange: () -> String by localize0("Events.lost_change")
}
