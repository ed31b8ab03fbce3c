/*
 * Reads a stored event entity and exposes its raw fields as short XML elements for debugging: the
 * event id, a four-letter type code, the member name, the timestamp, the author's id and name, the
 * issue id, and the target's id and entity type. The constructor evaluates each field on its own
 * from the entity. The type, author id, issue and target lookups map an absent or unresolvable
 * source to null.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

@XmlRootElement(
  name = "deubEvent"
)
@XmlType(
  name = "DebugEvent"
)
public class DebugEvent {
  @XmlElement(
    name = "evId"
  )
  private long evId;
  @XmlElement(
    name = "tyId"
  )
  private String tyId;
  @XmlElement(
    name = "meId"
  )
  private String meId;
  @XmlElement(
    name = "time"
  )
  private Long time;
  @XmlElement(
    name = "auId"
  )
  private String auId;
  @XmlElement(
    name = "auNm"
  )
  private String auNm;
  @XmlElement(
    name = "isId"
  )
  private String isId;
  @XmlElement(
    name = "taId"
  )
  private String taId;
  @XmlElement(
    name = "taTy"
  )
  private String taTy;

  public DebugEvent() {
  }

  public DebugEvent(Entity pe) {
    this.evId = this.evalEvId(pe);
    this.tyId = this.evalTyId(pe);
    this.meId = this.evalMeId(pe);
    this.time = this.evalTime(pe);
    this.auId = this.evalAuId(pe);
    this.auNm = this.evalAuNm(pe);
    this.isId = this.evalIsId(pe);
    this.taId = this.evalTaId(pe);
    this.taTy = this.evalTaTy(pe);
  }

  public long getEvId() {
    return evId;
  }

  public String getTyId() {
    return tyId;
  }

  public String getMeId() {
    return meId;
  }

  public Long getTime() {
    return time;
  }

  public String getAuId() {
    return auId;
  }

  public String getAuNm() {
    return auNm;
  }

  public String getIsId() {
    return isId;
  }

  public String getTaId() {
    return taId;
  }

  public String getTaTy() {
    return taTy;
  }

  private long evalEvId(Entity pe) {
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getId(pe);
  }

  private String evalTyId(Entity pe) {
    Entity etype = AssociationSemantics.getToOne(pe, "type");
    // Maps the type entity to a code: MODIFY_LINK gives "LINK", MODIFY_PROPERTY gives "PROP" and
    // ADD gives "ADD_". Any other type falls through to "REM_", and a missing type gives null.
    return (EntityOperations.equals(etype, null) ? null : (DebugEvent.isNullSafeEqualsOther(etype, EventTypeImpl.MODIFY_LINK.get()) ? "LINK" : (EntityOperations.equals(etype, EventTypeImpl.MODIFY_PROPERTY.get()) ? "PROP" : DebugEvent.isNullSafeEquals(etype, EventTypeImpl.ADD.get()) ? "ADD_" : "REM_")));
  }

  private String evalMeId(Entity pe) {
    return (String) PrimitiveAssociationSemantics.get(pe, "memberName", String.class, null);
  }

  private Long evalTime(Entity pe) {
    return (Long) PrimitiveAssociationSemantics.get(pe, "timestamp", null);
  }

  private String evalAuId(Entity pe) {
    Entity author = AssociationSemantics.getToOne(pe, "author");
    // The author id uses the entity's string id form; when there is no author, the result is null.
    return (EntityOperations.equals(author, null) ? null : author.toIdString());
  }

  private String evalAuNm(Entity pe) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(pe, "author"), "fullName", String.class, null);
  }

  private String evalIsId(Entity pe) {
    // The issue is obtained through the persistent event class, and its readable id through
    // IssueImpl; when the event has no issue, the result is null.
    Entity issue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getIssue(pe);
    return (EntityOperations.equals(issue, null) ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
  }

  private String evalTaId(Entity pe) {
    String taId;
    try {
      // Resolving the target can throw IllegalStateException. That exception is caught so the
      // debug object still builds, with taId null.
      taId = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getTarget(pe).toIdString();
    } catch (IllegalStateException ise) {
      taId = null;
    }
    return taId;
  }

  private String evalTaTy(Entity pe) {
    String taTy;
    try {
      // Uses the same guarded lookup as evalTaId, which means the target is resolved a second
      // time; a failure gives a null type.
      taTy = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getTarget(pe).getType();
    } catch (IllegalStateException ise) {
      taTy = null;
    }
    return taTy;
  }

  private static boolean isNullSafeEquals(Object left, Object right) {
    // Null-safe equals, where null matches only null; isNullSafeEqualsOther has the same body.
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean isNullSafeEqualsOther(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
