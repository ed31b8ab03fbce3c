package jetbrains.youtrack.persistent

/** An entity with marked-up text: an issue's description, a comment's text. */
interface XdTextContainer {
    /**
     * Implemented by XdIssue (description) and XdIssueComment (text); markupText may be null.
     */
    val usesMarkdown: Boolean
    val markupText: String?
}
