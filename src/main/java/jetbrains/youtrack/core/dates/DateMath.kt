package jetbrains.youtrack.core.dates

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** Date-only values are stored as 12:00 UTC of their day. */
object DateMath {
    @JvmStatic
    fun isDateMiddleInUTC(timestamp: Long): Boolean {
        val t = DateTime(timestamp, DateTimeZone.UTC)
        // Exactly 43,200,000 ms into the UTC day; one millisecond off gives false.
        return t.millisOfDay == 12 * 60 * 60 * 1000
    }
}
