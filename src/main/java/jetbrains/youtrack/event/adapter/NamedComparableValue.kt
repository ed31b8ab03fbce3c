/*
 * A named value that also carries the raw value, which may be null.
 */
package jetbrains.youtrack.event.adapter

class NamedComparableValue<out T>(value: T, name: String, val rawValue: Comparable<*>?) : NamedValue<T>(value, name)
