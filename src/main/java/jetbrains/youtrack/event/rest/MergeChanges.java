/*
 * Holds a JAXB "change" element for one merged group of events, with a list of fields and a list
 * of comments. The field list always begins with two synthetic fields, updaterName and updated,
 * taken from the merge, followed by the caller's fields in their given order. Each comment entity
 * is wrapped as a Comment.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.Comment;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.api.events.EventMerge;

@XmlRootElement(name = "change")
@XmlType(name = "MergeChanges")
public class MergeChanges {
  public MergeChanges() {
  }

  @XmlElement(name = "field")
  private List<CompatibleField> field;
  @XmlElement(name = "comment")
  private List<Comment> comment;

  public MergeChanges(EventMerge merge, List<Entity> comments, List<CompatibleField> fields) {
    this.field = ListSequence.fromListWithValues(new ArrayList<CompatibleField>(), evalField(merge, comments, fields));
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), evalComment(merge, comments, fields));
  }

  public List<CompatibleField> getField() {
    return this.field;
  }

  public List<Comment> getComment() {
    return this.comment;
  }

  private List<CompatibleField> evalField(EventMerge merge, List<Entity> comments, List<CompatibleField> fields) {
    List<CompatibleField> result = ListSequence.fromList(new ArrayList<CompatibleField>());
    // The author's login fills updaterName, and "<no user>" is the default passed to the lookup
    // when no login value is found.
    ListSequence.fromList(result).addElement(new SingleCompatibleField("updaterName", ((String) PrimitiveAssociationSemantics.get(merge.getAuthor(), "login", String.class, "<no user>"))));
    // The timestamp is written as a decimal string; for example, 1500 becomes "1500".
    ListSequence.fromList(result).addElement(new SingleCompatibleField("updated", String.valueOf(merge.getLastTimestamp())));
    // Caller-supplied fields come after the two synthetic ones and keep their order.
    ListSequence.fromList(result).addSequence(ListSequence.fromList(fields));
    return result;
  }

  private List<Comment> evalComment(EventMerge merge, List<Entity> comments, List<CompatibleField> fields) {
    // The result keeps the order of the comments list.
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), ListSequence.fromList(comments).<Comment>select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it, false, false);
      }
    }));
  }
}
