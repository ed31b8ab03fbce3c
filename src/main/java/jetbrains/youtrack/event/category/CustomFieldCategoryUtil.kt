/*
 * Turns custom field changes carried by an event into display text and change callbacks.
 * getPresentation chooses the text for an empty value and renders through the prototype's
 * single-value renderer, converting period fields from an Int first. handleChanges feeds each old
 * and new value to a handler, using a negative number for removed and a positive one for added.
 * For multi-value fields it merges the sorted removed and added lists and reports values found in
 * both with 0.
 */
package jetbrains.youtrack.event.category

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.Localization
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.toXd

fun getPresentation(e: Event, prototype: XdAbstractCustomFieldPrototype?, value: Any?): String {
    // A null prototype gives lostChange directly, and lostChange is also the fallback when no null
    // value text is found.
    val lostChange = Localization.lostChange()
    return if (prototype != null) {
        // The project's null value text is looked up only when value is null, the event has a
        // project, and the prototype is an XdCustomFieldPrototype with a custom field in that
        // project.
        val nullValueText = if (value == null) e.project?.toXd<XdProject>()
                ?.run {
                    (prototype as? XdCustomFieldPrototype)
                        ?.getProjectCustomField(this)
                        ?.nullValueText
                } else null
        getPresentation(prototype, value, nullValueText ?: lostChange)
    } else lostChange
}

fun getPresentation(prototype: XdAbstractCustomFieldPrototype, value: Any?, nullValue: String): String {
    val fieldValue = when {
        // A period field's Int is turned into a period before rendering, and a null value skips
        // the conversion so the renderer's null text applies.
        timeTrackingProvider.isPeriodField(prototype.entity) && value != null -> timeTrackingProvider.getPeriod(value as Int)
        else -> value
    }
    // The cast to FieldValueRenderer<Any> lets the value be passed whatever its type.
    return (prototype.getSingleValueRenderer(nullValue) as FieldValueRenderer<Any>)
        .getPresentation(
            fieldValue,
            DetalizationLevel.FULL
        )
}

/**
 * The handler receives a value, its comparison sign (removed below zero, added above, both zero)
 * and whether the field is multi-value.
 */
fun Event.handleChanges(
    prototype: XdAbstractCustomFieldPrototype,
    handler: (Any?, comparisonResult: Int, isMultyValue: Boolean) -> Unit
) {
    val type = prototype.type
    val multiValue = type.isMultiValue
    if (multiValue) {
        // Walks the sorted removed and added values together: -1 for removed, 1 for added, 0 for present in both
        val prevIt = type.sortValues(removedLinks).iterator()
        val nextIt = type.sortValues(addedLinks).iterator()
        var prev = getNext(prevIt)
        var next = getNext(nextIt)
        while (prev != null && next != null) {
            // The raw compare result goes to the handler, so read its sign. For example, removed
            // [A, C] and added [B, C] give (A, negative), then (B, positive), then (C, 0), and
            // both sides are then empty.
            val comparisonResult = type.compare(prev, next)
            val valueToAdd = when {
                comparisonResult < 0 -> {
                    val result = prev
                    prev = getNext(prevIt)
                    result
                }
                comparisonResult > 0 -> {
                    val result = next
                    next = getNext(nextIt)
                    result
                }
                else -> {
                    // Equal values are reported once, as the removed side's instance, and both
                    // iterators advance.
                    val result = prev
                    next = getNext(nextIt)
                    prev = getNext(prevIt)
                    result
                }
            }
            handler(valueToAdd, comparisonResult, multiValue)
        }
        // After the merge only one side can still hold values. Its already fetched value is
        // reported first, then the rest, with exactly 1 or -1. If both sides are empty, nothing
        // more is reported.
        if (prev == null && next != null) {
            handler(next, 1, multiValue)
            while (nextIt.hasNext()) {
                handler(nextIt.next(), 1, multiValue)
            }
        } else if (next == null && prev != null) {
            handler(prev, -1, multiValue)
            while (prevIt.hasNext()) {
                handler(prevIt.next(), -1, multiValue)
            }
        }
    } else if (type is SimpleCustomFieldType) {
        // Simple fields keep property values instead of links. The handler is called twice even
        // when a value is null.
        handler(oldPropertyValue, -1, multiValue)
        handler(newPropertyValue, 1, multiValue)
    } else {
        // Single-value link fields report the first removed and added link, or null if there is
        // none, always in two calls.
        handler(removedLinks.firstOrNull(), -1, multiValue)
        handler(addedLinks.firstOrNull(), 1, multiValue)
    }
}

/**
 * Null marks the end of an iterator for the merge loop.
 */
private fun getNext(it: Iterator<Any>) = if (it.hasNext()) it.next() else null
