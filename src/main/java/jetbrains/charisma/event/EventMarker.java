package jetbrains.charisma.event;

/**
 * Tells who made the changes an event records (ordinary edits, the system applying rules, a
 * refactoring restoring lost authors); stored in the event's "marker" property.
 */
public class EventMarker {
  /**
   * Stored in a single byte. The values in use are set in EventMarkers.
   */
  private final byte id;

  public EventMarker(byte id) {
    this.id = id;
  }

  public byte getId() {
    return id;
  }

  public String toString() {
    return "EventMarker(" + id + ")";
  }
}
