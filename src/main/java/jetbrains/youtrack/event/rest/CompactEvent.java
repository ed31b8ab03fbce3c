/*
 * Flattens an event into a short XML "e" element. Its attributes identify the target entity and,
 * for issues, the issue and its project. It also carries old and new property values as strings,
 * plus the local ids of added and removed links. The constructor evaluates the fields in
 * declaration order after the base Event constructor has run. spaceId and issueId are filled only
 * when the target's entity type is "Issue"; for any other target they stay null, and JAXB then
 * writes no such attributes.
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "e"
)
@XmlType(
  name = "CompactEvent"
)
public class CompactEvent extends Event {
  @XmlAttribute(
    name = "spaceId"
  )
  private Long spaceId;
  @XmlAttribute(
    name = "member"
  )
  private String member;
  @XmlAttribute(
    name = "issueId"
  )
  private String issueId;
  @XmlAttribute(
    name = "typeId"
  )
  private int typeId;
  @XmlAttribute(
    name = "localId"
  )
  private long localId;
  @XmlElement(
    name = "oldVal"
  )
  private String oldVal;
  @XmlElement(
    name = "newVal"
  )
  private String newVal;
  @XmlElement(
    name = "added"
  )
  private List<Long> added;
  @XmlElement(
    name = "removed"
  )
  private List<Long> removed;

  public CompactEvent() {
  }

  /**
   * Each field is read from the event in turn; oldVal and newVal stay null for events without
   * property values (links, ADD, REMOVE).
   */
  public CompactEvent(jetbrains.youtrack.api.events.Event e) {
    super(e);
    this.spaceId = this.evalSpaceId(e);
    this.member = this.evalMember(e);
    this.issueId = this.evalIssueId(e);
    // typeId and localId both come from the target's entity id, so together they identify the
    // target whatever its type.
    this.typeId = this.evalTypeId(e);
    this.localId = this.evalLocalId(e);
    this.oldVal = this.evalOldVal(e);
    this.newVal = this.evalNewVal(e);
    this.added = ListSequence.fromListWithValues(new ArrayList<Long>(), this.evalAdded(e));
    this.removed = ListSequence.fromListWithValues(new ArrayList<Long>(), this.evalRemoved(e));
  }

  public Long getSpaceId() {
    return spaceId;
  }

  public String getMember() {
    return member;
  }

  public String getIssueId() {
    return issueId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public String getOldVal() {
    return oldVal;
  }

  public String getNewVal() {
    return newVal;
  }

  public List<Long> getAdded() {
    return added;
  }

  public List<Long> getRemoved() {
    return removed;
  }

  private Long evalSpaceId(jetbrains.youtrack.api.events.Event e) {
    // For an Issue target, spaceId is the local id of the issue's project entity, not of the issue
    // itself. For example, an issue whose project id has local part 7 gives spaceId 7. Any other
    // target type gives null.
    return (CompactEvent.isEqualForSpace(e.getTarget().getType(), "Issue") ? Long.valueOf(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(e.getTarget(), "Issue"), "Issue")).getProject(DnqUtils.cast(e.getTarget(), "Issue")).getId().getLocalId()) : null);
  }

  private String evalMember(jetbrains.youtrack.api.events.Event e) {
    return e.getMemberName();
  }

  private String evalIssueId(jetbrains.youtrack.api.events.Event e) {
    // The readable issue id comes from IssueImpl.getId on the target cast to Issue; a non-issue
    // target gives null.
    return (CompactEvent.isEqualForIssueId(e.getTarget().getType(), "Issue") ? ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(e.getTarget(), "Issue"), "Issue")).getId(DnqUtils.cast(e.getTarget(), "Issue")) : null);
  }

  private int evalTypeId(jetbrains.youtrack.api.events.Event e) {
    // Taken straight from the target's id, with no type check, so it is set for every target.
    return e.getTarget().getId().getTypeId();
  }

  private long evalLocalId(jetbrains.youtrack.api.events.Event e) {
    return e.getTarget().getId().getLocalId();
  }

  private String evalOldVal(jetbrains.youtrack.api.events.Event e) {
    // A property value of any type is converted with toString; null stays null rather than
    // becoming "null".
    return (e.getOldPropertyValue() == null ? null : e.getOldPropertyValue().toString());
  }

  private String evalNewVal(jetbrains.youtrack.api.events.Event e) {
    return (e.getNewPropertyValue() == null ? null : e.getNewPropertyValue().toString());
  }

  private Iterable<Long> evalAdded(jetbrains.youtrack.api.events.Event e) {
    // Maps each added link entity to the local part of its id. An empty link set returns null
    // instead of an empty sequence.
    return (QueryOperations.isEmpty(e.getAddedLinks()) ? null : Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return it.getId().getLocalId();
      }
    }));
  }

  private Iterable<Long> evalRemoved(jetbrains.youtrack.api.events.Event e) {
    return (QueryOperations.isEmpty(e.getRemovedLinks()) ? null : Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return it.getId().getLocalId();
      }
    }));
  }

  /**
   * Null-safe equality: a null left side matches only null, so a target with no type never counts
   * as an Issue. isEqualForIssueId has the same body.
   */
  private static boolean isEqualForSpace(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean isEqualForIssueId(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
