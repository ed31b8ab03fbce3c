/*
 * Which sides' link names LinkAssociationsCache.getAssociations returns.
 */
package jetbrains.charisma.links.persistent;

public enum LinkDirection {
  OUTWARD, INWARD, BOTH
}
