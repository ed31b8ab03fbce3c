/*
 * Base renderer that handles only events matching an optional category. guard accepts every event
 * while no category is set, and otherwise delegates the check to the category's match.
 */
package jetbrains.youtrack.event.renderer;

import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventRenderer;

public abstract class CategorizedEventRenderer implements EventRenderer {
  private EventCategory myCategory;

  public boolean guard(Event e) {
    if (this.getCategory() == null)
      return true;
    return this.getCategory().match(e);
  }

  public EventCategory getCategory() {
    return this.myCategory;
  }

  public void setCategory(EventCategory value) {
    this.myCategory = value;
  }
}
