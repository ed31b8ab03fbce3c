/*
 * Holds a JAXB change record named "permittedGroup" with old and new group names as attributes.
 * The old name is read from the first removed link and the new one from the first added link, each
 * treated as a UserGroup. The localized all-users group name is passed as the default for the name
 * lookup.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "permittedGroup")
@XmlType(name = "PermittedGroupChange")
public class PermittedGroupChange extends Change {
  public PermittedGroupChange() {
    super();
  }

  @XmlAttribute(name = "oldValue")
  private String oldValue;
  @XmlAttribute(name = "newValue")
  private String newValue;

  /**
   * Both values are read once, at construction.
   */
  public PermittedGroupChange(jetbrains.youtrack.api.events.Event e) {
    super(e);
    this.oldValue = evalOldValue(e);
    this.newValue = evalNewValue(e);
  }

  public String getOldValue() {
    return this.oldValue;
  }

  public String getNewValue() {
    return this.newValue;
  }

  private String evalOldValue(jetbrains.youtrack.api.events.Event e) {
    // Only the first removed link is considered, and any further ones are ignored.
    return ((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  private String evalNewValue(jetbrains.youtrack.api.events.Event e) {
    return ((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }
}
