package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity

/** Renders comment and description text as HTML. */
class MarkupRenderFactory {
    fun createBuilder() = Builder()

    class Builder {
        private var markdown = false

        fun contextIssue(issue: Entity?) = this
        fun markdown(markdown: Boolean) = apply { this.markdown = markdown }
        fun noJs() = this
        fun useSettingFromCurrentUserProfile() = this

        /**
         * The text HTML-escaped, line breaks kept; with markdown, `code`, **bold** and *italic*
         * spans are marked up too.
         */
        fun render(text: String?): String {
            // "&" is replaced first so that the entities added by the later replacements are not
            // escaped again. Null renders as an empty string.
            var html = (text ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            if (markdown) {
                // Markup runs on the escaped text, so HTML in the input stays escaped. Bold runs
                // before italic, so "**a**" gives <strong>a</strong>, not nested emphasis.
                html = html.replace(Regex("`([^`]+)`"), "<code>$1</code>")
                    .replace(Regex("\\*\\*([^*]+)\\*\\*"), "<strong>$1</strong>")
                    .replace(Regex("\\*([^*]+)\\*"), "<em>$1</em>")
            }
            // Line breaks become <br/> last, after the markup has matched within single lines.
            return html.replace("\n", "<br/>")
        }
    }
}
