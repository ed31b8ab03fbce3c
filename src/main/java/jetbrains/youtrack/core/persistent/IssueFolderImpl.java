package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

/** Something issues are filed in: a project or a tag (watch folder). Property "name". */
public class IssueFolderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueFolder";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** Shown where a folder (or its name) is missing. */
  public static String getNullName() {
    // A fixed placeholder, not localized.
    return "<no name>";
  }

  /** Subclasses decide; a plain folder is open to everyone. */
  public boolean isFolderAccessible(Operation operation, Entity user, Entity folder) {
    // ProjectImpl overrides this with a permission check.
    return true;
  }
}
