package jetbrains.charisma.keyword

import jetbrains.youtrack.api.parser.IField

/** A search field as a REST object: wraps the field, named by its presentation. */
open class FilterField(private val wrapped: IField? = null) {
    /**
     * Throws IllegalStateException when this FilterField was made without a field.
     */
    val baseField: IField get() = wrapped ?: throw IllegalStateException("No search field")

    /**
     * Null when there is no wrapped field, so id falls back to its default.
     */
    open fun getId(): String? = wrapped?.presentation

    /** The id (getId()), as a property. */
    @get:JvmName("idProperty")
    val id: String get() = getId() ?: ""
}
