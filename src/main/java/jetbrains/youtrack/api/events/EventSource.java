package jetbrains.youtrack.api.events;

import java.util.List;

/**
 * A stream of an issue's events of one kind (creation, comments, history), merged with the other
 * sources by timestamp, then by ordinal.
 */
public interface EventSource {
  String getType();

  /**
   * Breaks ties between sources whose events share one timestamp.
   */
  int getOrdinal();

  List<EventCategory> getCategories();

  /** Whether the selector's categories leave anything of this source. */
  boolean matchCategories(EventSelector selector);

  /** Oldest first. */
  Iterable<Event> getDirectEvents(EventSelector selector);

  /** Newest first. */
  Iterable<Event> getReverseEvents(EventSelector selector);
}
