/*
 * Base for event marshallers that stores an EventCategory assigned through setCategory; subclasses
 * supply the EventMarshaller conversion methods.
 */
package jetbrains.youtrack.event.rest;

import jetbrains.youtrack.api.events.EventCategory;

public abstract class AbstractEventMarshaller implements EventMarshaller {

  private EventCategory category;

  public AbstractEventMarshaller() {
  }

  public void setCategory(EventCategory category) {
    this.category = category;
  }

  public EventCategory getCategory() {
    return category;
  }

}
