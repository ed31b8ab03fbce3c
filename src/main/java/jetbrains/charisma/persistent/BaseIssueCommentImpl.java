/*
 * When run, registers itself as the persistent class instance for "BaseIssueComment". It adds no
 * behaviour of its own.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** What all comments share: link "issue". */
public class BaseIssueCommentImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseIssueComment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
