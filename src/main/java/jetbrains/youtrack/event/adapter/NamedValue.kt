/*
 * Pairs a value with its display name, which may be null.
 */
package jetbrains.youtrack.event.adapter

open class NamedValue<out T>(val value: T, val name: String?)
