/*
 * Renders a resolved-date change as old date, arrow, new date under a localized title. Each side
 * is either a formatted date with the resolve-date class or the localized "none" text with an
 * empty class.
 */
package jetbrains.youtrack.event.renderer;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.dates.DateFormats;

public class ResolvedDateEventRenderer extends TitleBodyEventRenderer {

  @Override
  protected String body(Event e) {
    StringBuilder sb = new StringBuilder();
    Comparable oldValue = e.getOldPropertyValue();
    appendBuilder(sb, getCssStyle(oldValue), getPresenation(oldValue), true, false);
    Comparable newValue = e.getNewPropertyValue();
    appendBuilder(sb, getCssStyle(newValue), getPresenation(newValue), false, false);
    return sb.toString();
  }

  @Override
  protected String title(Event e) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ResolvedDateEventRenderer.Resolved_Date");
  }

  /**
   * A non-null value is cast to Long and converted to the time zone in the current user's general
   * profile. It is then printed with the optimalPrecise formatter in the localizer's locale. A
   * null value gives the localized "none" message instead.
   */
  private String getPresenation(Comparable value) {
    return value != null ?
        DateTimeOperations.print(
            DateTimeOperations.convert(
                (Long) value,
                ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()),
            DateFormats.INSTANCE.getFormatter("optimalPrecise"),
            ((Localizer) ServiceLocator.getBean("localizer")).getLocale()
        ) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ResolvedDateEventRenderer.none");
  }


  private String getCssStyle(Comparable value) {
    return value != null ? "resolve-date" : "";
  }
}
