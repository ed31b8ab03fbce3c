/*
 * Declares how an event is mapped to one EventCategory and which categories a categorizer can
 * offer.
 */
package jetbrains.youtrack.event.category;

import java.util.List;

import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public interface IEventCategorizer {

  EventCategory getCategory(Event event);

  List<EventCategory> getAvailableCategories();
}
