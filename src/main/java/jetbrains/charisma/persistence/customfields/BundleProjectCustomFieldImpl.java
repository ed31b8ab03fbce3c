package jetbrains.charisma.persistence.customfields;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A project field whose values are chosen from its bundle. */
public class BundleProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  private static String __ENTITY_TYPE__ = "BundleProjectCustomField";

  public void run() {
    // Registers this class as the handler of "BundleProjectCustomField" entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
