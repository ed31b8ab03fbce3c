package jetbrains.charisma.links.persistent;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A deleted type of issue link, kept so that old link events keep their names. */
public class RemovedIssueLinkPrototypeImpl extends AbstractIssueLinkPrototypeImpl {
  private static String __ENTITY_TYPE__ = "RemovedIssueLinkPrototype";

  /**
   * Registers this class for the removed type, so its entities read names and roles through the
   * base class methods.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
