/*
 * Renders events as text whose title is the given field's presentation with its first letter
 * capitalized, whatever the event.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.renderer.TextEventRenderer

class DescriptionTextEventRenderer(val field : IField) : TextEventRenderer() {
    override fun title(e: Event?): String = field.getPresentation().capitalize()
}
