/*
 * Stores a date as UTC noon in milliseconds. Text is either digits, taken as milliseconds, or an
 * ISO date. Presentation turns the value back into the UTC day.
 */
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.entitystore.Entity
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.springframework.stereotype.Component

/** Dates: a Long, 12:00 UTC of the day. Text is "yyyy-MM-dd" or milliseconds. */
@Component("dateFieldType")
class DateFieldType : SimpleCustomFieldType("date", Long::class.javaObjectType) {
    /**
     * Digits are tried first and kept unchanged; other text is parsed, relabelled UTC keeping its
     * fields, then set to 12:00.
     */
    override fun fromString(value: String, field: Entity): Any? =
        value.trim().toLongOrNull() ?: DateTime.parse(value.trim()).withZoneRetainFields(DateTimeZone.UTC).withTime(12, 0, 0, 0).millis

    /**
     * Values that are not Long give null, so a renderer shows its null text.
     */
    override fun presentation(value: Any?): String? =
        (value as? Long)?.let { DateTime(it, DateTimeZone.UTC).toString("yyyy-MM-dd") }
}
