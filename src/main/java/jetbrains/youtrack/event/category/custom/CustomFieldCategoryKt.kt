/*
 * Provides top-level helpers for custom field events. One wraps an entity that a custom field
 * links to, choosing a wrapper class by the entity's type name. The other finds the custom field
 * category bean.
 */
@file:JvmName("CustomFieldCategoryKt")

package jetbrains.youtrack.event.category.custom

import java.util.HashMap

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlin.reflect.KClass

/**
 * Keys must equal Entity.type exactly, so "User" maps to User and "UserGroup" maps to UserGroup.
 */
val mapping: HashMap<String, KClass<out DatabaseEntity>> = hashMapOf(
        "User" to User::class,
        "UserGroup" to UserGroup::class
)

/**
 * For example, an entity of type "User" goes through XodusDatabase.wrap with User::class, while an
 * unlisted type goes to BundleElement.wrap.
 */
fun wrapLinkedEntity(entity: Entity): DatabaseEntity {
    val clazz = mapping[entity.type]

    // entity types without an explicit mapping are bundle elements
    return if (clazz == null) {
        BundleElement.wrap(entity)
    } else {
        XodusDatabase.wrap(clazz, entity)
    }
}

/**
 * Resolved from the ServiceLocator on every access rather than cached.
 */
val customFieldCategory: EventCategory get() = ServiceLocator.getBean("customFieldCategory") as EventCategory
