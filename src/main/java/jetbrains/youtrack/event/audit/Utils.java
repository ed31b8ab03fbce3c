/*
 * Static helpers for the audit pages. They print epoch milliseconds in the current user's time
 * zone and build a colon-separated text key for an event's target.
 */
package jetbrains.youtrack.event.audit;

import java.util.Locale;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {
  /**
   * Converts to the time zone of the current user's general profile, then prints with Joda's short
   * date-time style. The locale passed is `null`.
   */
  public static String timeToString(long time) {
    return DateTimeOperations.print(DateTimeOperations.convert(time, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.shortDateTime(), null);
  }

  /**
   * Same zone conversion as the other overload, but it uses the caller's formatter with the
   * English locale. The time interval picker uses this overload.
   */
  public static String timeToString(long time, DateTimeFormatter formatter) {
    return DateTimeOperations.print(DateTimeOperations.convert(time, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), formatter, Locale.ENGLISH);
  }

  public static String getEventTargetPresentation(Event event) {
    Entity target = event.getTarget();
    String type = target.getType();
    StringBuilder sb = new StringBuilder();
    // Joins three parts with colons: the target entity's type, its id string, and the id of the
    // event's issue as given by the persistent `Issue` class.
    sb.append(type).append(":").append(target.toIdString()).append(":").append(((IssueImpl) DnqUtils.getPersistentClassInstance(event.getIssue(), "Issue")).getId(event.getIssue()));
    return sb.toString();
  }
}
