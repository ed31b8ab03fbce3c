/*
 * Records tag changes on an issue as an XML "tag" element with lists of removed and added tag
 * names. The constructor maps each removed link and each added link of the event to its IssueTag
 * name, in iteration order, unlike ProjectChange, which keeps only the first link. The no-argument
 * constructor leaves both lists null for the XML binder.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(name = "tag")
@XmlType(name = "TagChange")
public class TagChange extends Change {
  @XmlElement(name = "removed")
  private List<String> removed;
  @XmlElement(name = "added")
  private List<String> added;

  public TagChange() {
  }

  public TagChange(Event e) {
    super(e);
    removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e));
    added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e));
  }

  public List<String> getRemoved() {
    return removed;
  }


  public List<String> getAdded() {
    return added;
  }


  private List<String> evalRemoved(Event e) {
    // select maps each link to one name, so the list has one entry per link; for example, three
    // removed links give three names. Each link is cast to IssueTag and read with
    // IssueFolderImpl.getNullName() as the final argument, where ProjectChange passes null.
    return Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }
    }).toListSequence();
  }


  private List<String> evalAdded(Event e) {
    return Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        // Mirrors evalRemoved over the added links. TagEventMarshaller.marshallCompat repeats this
        // lookup, so both formats give the same names only while the copies match.
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }
    }).toListSequence();
  }
}
