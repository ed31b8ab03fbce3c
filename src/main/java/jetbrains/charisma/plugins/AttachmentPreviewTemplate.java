package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * How the pages show a kind of attached file: whether it has a preview (images do) and the URL of
 * the file.
 */
public class AttachmentPreviewTemplate {
  private final boolean preview;

  public AttachmentPreviewTemplate(boolean preview) {
    this.preview = preview;
  }

  public boolean hasPreview() {
    return preview;
  }

  /**
   * The attachment's URL: "/attachments/" and its entity id (served by no resource of this program).
   */
  public String getAttachmentUrl(Entity attachment) {
    // The id is the store's entity id string, not the attachment's file name.
    return "/attachments/" + attachment.toIdString();
  }
}
