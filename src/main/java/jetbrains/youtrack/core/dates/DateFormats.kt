/*
 * Looks up a fixed pattern by name and builds a Joda-Time formatter from it.
 */
package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** Named date formats used by the pages and notifications. */
object DateFormats {
    private val formats = mapOf(
        "humanDate" to "d MMM yyyy",
        "humanDateTime" to "d MMM yyyy HH:mm",
        "humanDateTimeWithSeconds" to "d MMM yyyy HH:mm:ss",
        "optimalPrecise" to "yyyy-MM-dd HH:mm"
    )

    /**
     * An unknown name, for example "shortDate", throws IllegalArgumentException; each call builds
     * a new formatter.
     */
    fun getFormatter(name: String): DateTimeFormatter =
        DateTimeFormat.forPattern(formats[name] ?: throw IllegalArgumentException("Unknown date format $name"))
}
