/*
 * Base for events whose category is resolved lazily through the "eventCategorizer" bean and then
 * reused; secondary entity and parent default to null.
 */
package jetbrains.youtrack.event.rollback;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.event.category.IEventCategorizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Categorizable implementation of the Event interface.
*/
public abstract class CategorizableEvent implements Event {

  private EventCategory lazyCategory;

  @NotNull
  public EventCategory getCategory() {
    // The categorizer is asked only while nothing is cached, so a null answer makes the next call
    // ask again.
    if (lazyCategory == null) {
      lazyCategory = ((IEventCategorizer) ServiceLocator.getBean("eventCategorizer")).getCategory(this);
    }

    return lazyCategory;
  }

  @Nullable
  public Entity getSecondaryEntity() {
    return null;
  }

  @Nullable
  public Event getParent() {
    return null;
  }
}
