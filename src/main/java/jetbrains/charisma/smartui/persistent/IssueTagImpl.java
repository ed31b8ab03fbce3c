package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A tag: a watch folder with property "name"; issues link to it through "tags". */
public class IssueTagImpl extends WatchFolderImpl {
  /**
   * Own copy, hiding WatchFolderImpl's, so run registers this class for "IssueTag".
   */
  private static String __ENTITY_TYPE__ = "IssueTag";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The owner's tag of that name; created when missing and create is set, else null. */
  public static Entity getTag(Entity owner, String name, boolean create) {
    // Matches exact name and owner; if several match, the first is returned.
    Entity tag = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new PropertyEqual("name", name), new LinkEqual("owner", owner))));
    if (tag == null && create) {
      IssueTagImpl impl = (IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      // Created in the current transaction, so the caller must be in one that may write.
      tag = impl._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(tag, "name", name);
      DirectedAssociationSemantics.setToOne(tag, "owner", owner);
    }
    return tag;
  }
}
