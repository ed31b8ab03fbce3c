// Stand-in for the maker's typed-persistence layer: changing directed links.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public final class DirectedAssociationSemantics {
  private DirectedAssociationSemantics() {}

  public static void setToOne(Entity source, String linkName, Entity target) {
    if (source != null) source.setLink(linkName, target);
  }

  public static void createToMany(Entity source, String linkName, Entity target) {
    if (source != null && target != null) source.addLink(linkName, target);
  }

  public static void removeToMany(Entity source, String linkName, Entity target) {
    if (source != null && target != null) source.deleteLink(linkName, target);
  }

  public static void clearToMany(Entity source, String linkName) {
    if (source != null) source.deleteLinks(linkName);
  }
}
