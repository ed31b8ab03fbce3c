package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A one-shot data migration, run at start by {@link RefactoringRunner}. The runner calls
 * {@link #apply(Entity)} with the application meta data when {@link #shouldApply(Entity)} holds,
 * inside a transaction unless {@link #requireTnx()} is false.
 */
public abstract class Refactoring {

  /**
   * The key under which the refactoring is recorded as applied on the application meta data.
   */
  public String getName() {
    // The class name is the key. Renaming or moving the class makes the migration run again,
    // because the old record no longer matches.
    return getClass().getName();
  }

  /**
   * By default: not yet recorded as applied.
   */
  public boolean shouldApply(Entity applicationMetaData) {
    return !metaData(applicationMetaData).isRefactoringApplied(getName(), applicationMetaData);
  }

  /**
   * The base migration does nothing but record itself as applied.
   */
  public void apply(Entity applicationMetaData) {
    // A subclass that overrides apply must record itself, or call this, or it runs again at every
    // start.
    metaData(applicationMetaData).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * Whether the runner opens a transaction around apply; false means apply opens its own.
   */
  protected boolean requireTnx() {
    // False suits migrations that commit in pieces, for example through doUnit.
    return true;
  }

  /**
   * {@link RefactoringUtil#doUnit} in units of the default size, logged under this refactoring's
   * name.
   */
  protected void doUnit(String msg, int total, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
    RefactoringUtil.doUnit(msg, total, unit, getName());
  }

  private static ApplicationMetaDataImpl metaData(Entity applicationMetaData) {
    return (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData");
  }
}
