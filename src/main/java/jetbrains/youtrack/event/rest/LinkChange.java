/*
 * Holds a JAXB change record named "linkChange" that lists the event's removed and added linked
 * entities by entity id string. Both lists are built once in the constructor.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "linkChange")
@XmlType(name = "LinkChange")
public class LinkChange extends Change {
  /**
   * JAXB requires this no-argument constructor.
   */
  public LinkChange() {
    super();
  }

  @XmlElement(name = "removed")
  private List<String> removed;
  @XmlElement(name = "added")
  private List<String> added;

  /**
   * Both lists are snapshots taken at construction, so later changes to the event's links are not
   * reflected.
   */
  public LinkChange(jetbrains.youtrack.api.events.Event e) {
    super(e);
    this.removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e));
    this.added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e));
  }

  public List<String> getRemoved() {
    return this.removed;
  }

  public List<String> getAdded() {
    return this.added;
  }

  /**
   * Entities are shown by their id string rather than by any display name.
   */
  private List<String> evalRemoved(jetbrains.youtrack.api.events.Event e) {
    return Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return it.getId().toString();
      }
    }).toListSequence();
  }

  private List<String> evalAdded(jetbrains.youtrack.api.events.Event e) {
    return Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return it.getId().toString();
      }
    }).toListSequence();
  }
}
