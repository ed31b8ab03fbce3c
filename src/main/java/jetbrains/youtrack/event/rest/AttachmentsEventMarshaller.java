/*
 * Marshaller for attachment events: each call wraps the given event in a new AttachmentChange or,
 * for the compatibility format, a new AttachmentChangeField.
 */
package jetbrains.youtrack.event.rest;

public class AttachmentsEventMarshaller extends AbstractEventMarshaller {

  /**
   * Create Change object
   */
  @Override
  public Change marshall(jetbrains.youtrack.api.events.Event event) {
    return new AttachmentChange(event);
  }

  /**
   * Create CompatibleField object
   */
  @Override
  public CompatibleField marshallCompat(jetbrains.youtrack.api.events.Event event) {
    return new AttachmentChangeField(event);
  }

}
