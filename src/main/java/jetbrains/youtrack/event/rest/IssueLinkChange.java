/*
 * Describes a change to one issue-link role as a Change element that lists the ids of the issues
 * removed and added by the event. The caller supplies the role name. Link targets are cast to
 * Issue and converted to issue ids. Both lists are filled into ArrayLists in the constructor.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "issueLink"
)
@XmlType(
  name = "IssueLinkChange"
)
public class IssueLinkChange extends Change {
  @XmlAttribute(
    name = "role"
  )
  private String role;
  @XmlElement(
    name = "removed"
  )
  private List<String> removed;
  @XmlElement(
    name = "added"
  )
  private List<String> added;

  public IssueLinkChange() {
    super();
  }

  /**
   * The role is stored exactly as passed. The removed ids are built before the added ids, and each
   * list is empty when the event has no links on that side.
   */
  public IssueLinkChange(jetbrains.youtrack.api.events.Event source, String role) {
    super(source);
    this.role = evalRole(source, role);
    removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(source, role));
    added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(source, role));
  }

  public String getRole() {
    return role;
  }

  public List<String> getRemoved() {
    return removed;
  }

  public List<String> getAdded() {
    return added;
  }

  private String evalRole(jetbrains.youtrack.api.events.Event source, String role) {
    return role;
  }

  /**
   * Each removed link entity is cast to Issue and mapped to its id through IssueImpl.getId,
   * keeping the order of getRemovedLinks.
   */
  private Iterable<String> evalRemoved(jetbrains.youtrack.api.events.Event source, String role) {
    return Sequence.fromIterable(source.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(it, "Issue"), "Issue")).getId(DnqUtils.<Entity>cast(it, "Issue"));
      }
    });
  }

  /**
   * Mirrors evalRemoved for the added links, keeping the order of getAddedLinks.
   */
  private Iterable<String> evalAdded(jetbrains.youtrack.api.events.Event source, String role) {
    return Sequence.fromIterable(source.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(it, "Issue"), "Issue")).getId(DnqUtils.<Entity>cast(it, "Issue"));
      }
    });
  }
}
