package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.Arrays;

/**
 * The one entity of application settings: properties "rtlEnabled", "timezone" (a zone id) and
 * "appliedRefactorings" (the names of the one-shot migrations already run, one per line).
 */
public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ApplicationMetaData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The application's metadata entity, created on first use. */
  public static Entity get() {
    // Any existing entity is taken; if several exist, only the first is used.
    Entity meta = QueryOperations.getFirst(QueryOperations.queryGetAll(__ENTITY_TYPE__));
    if (meta == null) {
      ApplicationMetaDataImpl impl = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      meta = impl._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(meta, "rtlEnabled", false);
      // This matches the "UTC" fallback that GeneralUserProfile uses.
      PrimitiveAssociationSemantics.set(meta, "timezone", "UTC");
    }
    return meta;
  }

  /** Records that the refactoring ran. */
  public void saveAsAppliedRefactoring(String name, Entity meta) {
    // Names already listed are skipped, so saving twice leaves one line.
    if (!isRefactoringApplied(name, meta)) {
      String applied = (String) PrimitiveAssociationSemantics.get(meta, "appliedRefactorings", String.class, null);
      // Newline separated: "a" then "b" gives "a\nb". A name must not contain a newline.
      PrimitiveAssociationSemantics.set(meta, "appliedRefactorings", applied == null || applied.isEmpty() ? name : applied + "\n" + name);
    }
  }

  public boolean isRefactoringApplied(String name, Entity meta) {
    String applied = (String) PrimitiveAssociationSemantics.get(meta, "appliedRefactorings", String.class, null);
    // Whole-line match, so a name that is only part of another name doesn't count.
    return applied != null && Arrays.asList(applied.split("\n")).contains(name);
  }
}
