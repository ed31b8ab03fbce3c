/*
 * Captures a project move as an XML "project" element whose oldValue and newValue attributes hold
 * project short names. The event constructor reads the first removed link for the old value and
 * the first added link for the new one. The no-argument constructor leaves both fields null for
 * the XML binder.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectChange")
public class ProjectChange extends Change {
  @XmlAttribute(name = "oldValue")
  private String oldValue;
  @XmlAttribute(name = "newValue")
  private String newValue;

  public ProjectChange() {
  }

  public ProjectChange(Event e) {
    super(e);
    // Only the first link of each set is read, so an event with several removed or added links is
    // reduced to one name on each side.
    oldValue = evalOldValue(e);
    newValue = evalNewValue(e);
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }

  private String evalOldValue(Event e) {
    // The link is cast to the Project type before its shortName is read; the trailing argument is
    // null here, where TagChange passes IssueFolderImpl.getNullName().
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "Project"), "shortName", String.class, null);
  }

  private String evalNewValue(Event e) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "Project"), "shortName", String.class, null);
  }


}
