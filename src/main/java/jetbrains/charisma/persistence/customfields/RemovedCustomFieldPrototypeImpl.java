package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A deleted custom field, kept so that old events keep their field. */
public class RemovedCustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "RemovedCustomFieldPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity findById(String id) {
    // Finds only removed prototypes; a null id, or one without the prefix, gives null.
    return findById(__ENTITY_TYPE__, id);
  }
}
