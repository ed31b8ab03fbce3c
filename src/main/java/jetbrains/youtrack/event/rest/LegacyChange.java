/*
 * Holds a JAXB-serialized change record named "legacy", made of the event's member name plus
 * removed and added value strings supplied by the caller. The constructor copies both iterables
 * into new ArrayLists, so lazy sequences handed in are evaluated once, at construction.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "legacy")
@XmlType(name = "LegacyChange")
public class LegacyChange extends Change {
  /**
   * JAXB requires this no-argument constructor for unmarshalling.
   */
  public LegacyChange() {
    super();
  }

  /**
   * Serialized as an attribute and returned by the getMember override instead of the base
   * implementation.
   */
  @XmlAttribute(name = "member")
  private String member;
  @XmlElement(name = "removed")
  private List<String> removed;
  @XmlElement(name = "added")
  private List<String> added;

  /**
   * Values are taken as given and not re-derived from the event, so the caller decides their
   * presentation.
   */
  public LegacyChange(jetbrains.youtrack.api.events.Event e, Iterable<String> removed, Iterable<String> added) {
    super(e);
    this.member = evalMember(e, removed, added);
    this.removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e, removed, added));
    this.added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e, removed, added));
  }

  @Override
  public String getMember() {
    return this.member;
  }

  public List<String> getRemoved() {
    return this.removed;
  }

  public List<String> getAdded() {
    return this.added;
  }

  private String evalMember(jetbrains.youtrack.api.events.Event e, Iterable<String> removed, Iterable<String> added) {
    return e.getMemberName();
  }

  private Iterable<String> evalRemoved(jetbrains.youtrack.api.events.Event e, Iterable<String> removed, Iterable<String> added) {
    return removed;
  }

  private Iterable<String> evalAdded(jetbrains.youtrack.api.events.Event e, Iterable<String> removed, Iterable<String> added) {
    return added;
  }
}
