/*
 * Stand-in for the language workbench's dates runtime (on joda-time): date arithmetic on
 * millisecond instants.
 */
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.ReadablePeriod;

public final class DateTimeArithmetics {
  private DateTimeArithmetics() {
  }

  /** The instant moved back by the period, in the server's time zone; null stays null. */
  public static Long minus(Long millis, ReadablePeriod period) {
    return millis == null ? null : new DateTime(millis.longValue()).minus(period).getMillis();
  }
}
