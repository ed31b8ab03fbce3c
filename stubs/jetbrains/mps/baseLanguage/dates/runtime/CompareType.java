/*
 * Stand-in for the language workbench's dates runtime: the comparison that
 * DateTimeOperations.compare makes.
 */
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  /** strictly after */
  GT,
  /** after or at the same time */
  GE,
  /** not at the same time */
  NE
}
