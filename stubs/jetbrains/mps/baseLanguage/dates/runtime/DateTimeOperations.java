/*
 * Stand-in for the language workbench's dates runtime (on joda-time): converting between
 * millisecond instants and zoned date-times, printing, and comparing at a precision.
 */
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormatter;

public final class DateTimeOperations {
  private DateTimeOperations() {
  }

  /** The instant as a date-time in the zone; null stays null. */
  public static DateTime convert(Long millis, DateTimeZone zone) {
    return millis == null ? null : new DateTime(millis.longValue(), zone);
  }

  /** Milliseconds since the epoch of a joda instant, java.util.Date or Calendar; null stays null. */
  public static <T> Long convert(T datetime) {
    if (datetime == null) {
      return null;
    }
    if (datetime instanceof ReadableInstant) {
      return ((ReadableInstant) datetime).getMillis();
    }
    if (datetime instanceof Date) {
      return ((Date) datetime).getTime();
    }
    if (datetime instanceof Calendar) {
      return ((Calendar) datetime).getTimeInMillis();
    }
    if (datetime instanceof Long) {
      return (Long) datetime;
    }
    throw new IllegalArgumentException("not a date-time: " + datetime.getClass().getName());
  }

  /**
   * The date-time printed in its own zone by the formatter, in the given locale; a null locale
   * keeps the formatter's own locale (the server default unless the formatter sets one). A null
   * date-time prints as "".
   */
  public static String print(ReadableInstant datetime, DateTimeFormatter formatter, Locale locale) {
    if (datetime == null) {
      return "";
    }
    return (locale == null ? formatter : formatter.withLocale(locale)).print(datetime);
  }

  /**
   * Compares two instants after rounding both down to the given field (millisOfSecond: exact).
   * A null instant is only "not equal" to a non-null one; GT and GE are false with a null.
   */
  public static boolean compare(Long left, CompareType type, Long right, DateTimeFieldType precision) {
    if (left == null || right == null) {
      return type == CompareType.NE && (left != null || right != null);
    }
    long l = new DateTime(left.longValue()).property(precision).roundFloorCopy().getMillis();
    long r = new DateTime(right.longValue()).property(precision).roundFloorCopy().getMillis();
    switch (type) {
      case GT:
        return l > r;
      case GE:
        return l >= r;
      default:
        return l != r;
    }
  }
}
