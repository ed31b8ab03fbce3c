/*
 * Marshals vote events as a plain PropertyChange; marshallCompat returns null, so vote events
 * yield no compatible field.
 */
package jetbrains.youtrack.event.rest;

import jetbrains.youtrack.api.events.Event;

public class VotesEventMarshaller extends AbstractEventMarshaller {

  @Override
  public Change marshall(Event e) {
    return new PropertyChange(e);
  }

  @Override
  public CompatibleField marshallCompat(Event e) {
    return null;
  }

}
