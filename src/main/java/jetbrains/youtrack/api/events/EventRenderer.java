package jetbrains.youtrack.api.events;

/** Renders one event as HTML for the issue history. */
public interface EventRenderer {
  String render(Event e);
}
