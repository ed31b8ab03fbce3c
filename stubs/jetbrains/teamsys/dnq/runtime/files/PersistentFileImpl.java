// Stand-in for the maker's typed-persistence runtime: the persistent class of stored files
// (entity type "PersistentFile"; registered by DnqUtils users through run()).
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PersistentFileImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("PersistentFile", this);
  }

  /** By "mimeType" (image/...), else by the file name's extension. */
  public boolean isImage(Entity file) {
    Comparable mime = file.getProperty("mimeType");
    if (mime instanceof String && ((String) mime).startsWith("image/")) return true;
    Comparable name = file.getProperty("name");
    if (!(name instanceof String)) return false;
    String n = ((String) name).toLowerCase();
    return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".bmp") || n.endsWith(".svg");
  }
}
