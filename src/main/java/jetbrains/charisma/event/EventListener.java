package jetbrains.charisma.event;

import jetbrains.youtrack.api.events.Event;

/** Told of each new stored event. */
public interface EventListener {
  /**
   * Called once for each newly stored event.
   */
  void onEvent(Event event);
}
