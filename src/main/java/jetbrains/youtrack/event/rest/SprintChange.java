/*
 * Represents a sprint change as an XML "sprintChange" element with lists of added and removed
 * sprint names. The caller supplies these lists rather than having them read from the event, which
 * goes only to the base Change.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.api.events.Event;

@XmlRootElement(name = "sprintChange")
@XmlType(name = "SprintChange")
public class SprintChange extends Change {
  @XmlElement(name = "added")
  private List<String> added;
  @XmlElement(name = "removed")
  private List<String> removed;

  public SprintChange() {
  }

  /**
   * The arguments come removed first and then added, while the fields are filled added first; each
   * eval helper returns its matching argument unchanged, so swapping the arguments would swap the
   * XML lists.
   */
  public SprintChange(Event e, List<String> removed, List<String> added) {
    super(e);
    this.added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e, removed, added));
    this.removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e, removed, added));
  }

  public List<String> getAdded() {
    return added;
  }


  public List<String> getRemoved() {
    return removed;
  }


  private List<String> evalAdded(Event e, final List<String> removed, final List<String> added) {
    return added;
  }


  private List<String> evalRemoved(Event e, final List<String> removed, final List<String> added) {
    return removed;
  }

}
