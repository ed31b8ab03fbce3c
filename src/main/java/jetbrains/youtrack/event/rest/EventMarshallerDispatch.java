/*
 * Routes each event to the marshaller registered for its category, so callers get one
 * EventMarshaller that covers every category. setMarshallers must run before either marshall
 * method, because cache is only created there. An event whose category has no registered
 * marshaller yields null, not an error.
 */
package jetbrains.youtrack.event.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.events.EventCategory;

import org.jetbrains.annotations.Nullable;

public class EventMarshallerDispatch implements EventMarshaller {
  private Map<EventCategory, EventMarshaller> cache;

  public EventMarshallerDispatch() {
  }

  /**
   * Builds a new map on each call. If two marshallers report the same category, the later one in
   * the list wins, because put overwrites the earlier entry.
   */
  public void setMarshallers(List<AbstractEventMarshaller> marshallers) {
    this.cache = MapSequence.fromMap(new HashMap<EventCategory, EventMarshaller>());
    for (AbstractEventMarshaller marshaler : ListSequence.fromList(marshallers)) {
      MapSequence.fromMap(this.cache).put(marshaler.getCategory(), marshaler);
    }
  }

  @Nullable
  private EventMarshaller getMarshaller(EventCategory category) {
    return MapSequence.fromMap(this.cache).get(category);
  }

  @Override
  public Change marshall(jetbrains.youtrack.api.events.Event event) {
    // The category decides the target marshaller; a null lookup result becomes a null Change.
    final EventMarshaller marshaller = this.getMarshaller(event.getCategory());
    return (marshaller == null ? null : marshaller.marshall(event));
  }

  @Override
  public CompatibleField marshallCompat(jetbrains.youtrack.api.events.Event event) {
    final EventMarshaller marshaller = this.getMarshaller(event.getCategory());
    return (marshaller == null ? null : marshaller.marshallCompat(event));
  }
}
