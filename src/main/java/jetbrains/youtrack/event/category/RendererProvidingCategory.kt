/*
 * Category base holding one renderer, which it returns for every event, and which it links back to
 * itself after construction.
 */
package jetbrains.youtrack.event.category

import javax.annotation.PostConstruct

import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.renderer.CategorizedEventRenderer

abstract class RendererProvidingCategory(name: String, val renderer: CategorizedEventRenderer)
    : AbstractEventCategory(name) {

    @PostConstruct
    fun bind() {
        renderer.category = this
    }

    override fun getRenderer(e: Event): CategorizedEventRenderer? {
        return renderer
    }
}
