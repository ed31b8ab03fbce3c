/*
 * Wraps a legacy value label as a resource entity whose id is that label.
 */
package jetbrains.youtrack.event.category.legacy

import jetbrains.gap.resource.Entity

open class LegacyCustomFieldValue(open val name: String? = null) : Entity() {
    /**
     * Throws when name was left null.
     */
    override fun getId(): String = name!!

}
