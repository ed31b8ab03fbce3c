package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.PropertyReader
import jetbrains.exodus.entitystore.Entity as StoreEntity

/**
 * A REST resource object backed by an entity of the store; its id is the entity's id string.
 * Instances are made by XodusDatabase.wrap, which sets the entity.
 */
open class DatabaseEntity : jetbrains.gap.resource.Entity(), PropertyReader {

    /**
     * Set by wrap; every member below throws if used before that.
     */
    @get:JsonIgnore
    lateinit var entity: StoreEntity

    override fun getId(): String = entity.toIdString()

    override fun readProperty(name: String): Any? = entity.getProperty(name)

    /**
     * Requires the exact same class and entity, so hashing the entity alone stays consistent with
     * equals.
     */
    override fun equals(other: Any?): Boolean =
            other is DatabaseEntity && other.javaClass == javaClass && other.entity == entity

    override fun hashCode(): Int = entity.hashCode()
}
