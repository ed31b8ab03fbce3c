/*
 * Turns a single event into either a Change or a CompatibleField.
 */
package jetbrains.youtrack.event.rest;

public interface EventMarshaller {
  Change marshall(jetbrains.youtrack.api.events.Event event);

  CompatibleField marshallCompat(jetbrains.youtrack.api.events.Event event);
}
