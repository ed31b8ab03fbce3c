/*
 * Holds a compat field fixed to the name "links", with old and new values as LinkFieldValue
 * wrappers around Link objects. The constructor also receives the old and new issues, but both
 * value lists come only from the two link iterables. Each list is copied into an ArrayList once,
 * at construction.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.rest.LinkFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "field")
@XmlType(name = "LinkChangeField")
public class LinkChangeField extends CompatibleField {
  public LinkChangeField() {
    super();
  }

  /**
   * Serialized as repeated oldValue elements, one per link.
   */
  @XmlElement(name = "oldValue")
  private List<LinkFieldValue> oldValue;
  @XmlElement(name = "newValue")
  private List<LinkFieldValue> newValue;

  /**
   * The field name is always "links", whatever the event's member. Copying here evaluates the lazy
   * LinkImpl sequences that LinksEventMarshaller passes in.
   */
  public LinkChangeField(Entity oldIssue, Iterable<? extends Link> oldValues, Entity newIssue, Iterable<? extends Link> newValues) {
    super("links");
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalOldValue(oldIssue, oldValues, newIssue, newValues));
    this.newValue = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalNewValue(oldIssue, oldValues, newIssue, newValues));
  }

  public List<LinkFieldValue> getOldValue() {
    return this.oldValue;
  }

  public List<LinkFieldValue> getNewValue() {
    return this.newValue;
  }

  private Iterable<LinkFieldValue> evalOldValue(Entity oldIssue, Iterable<? extends Link> oldValues, Entity newIssue, Iterable<? extends Link> newValues) {
    // The cast lets select name Link as its element type; the elements are only read.
    return Sequence.fromIterable(((Iterable<Link>) oldValues)).select(new ISelector<Link, LinkFieldValue>() {
      public LinkFieldValue select(Link it) {
        return new LinkFieldValue(it);
      }
    });
  }

  private Iterable<LinkFieldValue> evalNewValue(Entity oldIssue, Iterable<? extends Link> oldValues, Entity newIssue, Iterable<? extends Link> newValues) {
    return Sequence.fromIterable(((Iterable<Link>) newValues)).select(new ISelector<Link, LinkFieldValue>() {
      public LinkFieldValue select(Link it) {
        return new LinkFieldValue(it);
      }
    });
  }
}
