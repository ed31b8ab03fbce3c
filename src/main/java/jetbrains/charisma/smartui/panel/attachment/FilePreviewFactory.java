package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Chooses how a file is shown: images have a preview, other files do not.
 */
public class FilePreviewFactory {
  /**
   * Static methods only.
   */
  private FilePreviewFactory() {
  }

  public static AttachmentPreviewTemplate getPreviewForFile(Entity file) {
    return new AttachmentPreviewTemplate(isImage(file));
  }

  private static boolean isImage(Entity file) {
    // The file must be a PersistentFile entity; its class decides what counts as an image.
    return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).isImage(file);
  }
}
