/*
 * Formats an event as one colon-delimited debug line. The secure variant puts the author id where
 * the author's full name would go. The Entity overload wraps a persistent event in a SingleEvent
 * first.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class DebugInfoMethods {

  /**
   * Field order is type prefix, event id, type code, author id, timestamp, issue id, target id,
   * target type and member. Then come the author name in brackets, an optional marker and a
   * trailing * for corrupted events. Each missing part prints as "null".
   */
  private static String toDebugInfo(Event event, boolean secure) {
    String nullStub = "null";
    Entity ape = DnqUtils.<Entity>cast(event.getPrimaryEntity(), "AbstractPersistentEvent");
    String evPt = EntityOperations.equals(ape, null) ? nullStub : ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getTypePrefix(ape);
    String evId = EntityOperations.equals(ape, null) ? nullStub : event.getPrimaryEntity().toIdString();
    Entity etype = event.getType();
    // Known event types map to four-character codes; any other non-null type prints as "REM_".
    String tyId = EntityOperations.equals(etype, null) ? nullStub : EntityOperations.equals(etype, EventTypeImpl.MODIFY_LINK.get()) ? "LINK" : EntityOperations.equals(etype, EventTypeImpl.MODIFY_PROPERTY.get()) ? "PROP" : EntityOperations.equals(etype, EventTypeImpl.MODIFY_STUB.get()) ? "STUB" : EntityOperations.equals(etype, EventTypeImpl.ADD.get()) ? "ADD_" : "REM_";
    long time = event.getTimestamp();
    String member = event.getMemberName();
    String meId = member == null ? nullStub : member;
    Entity author = event.getAuthor();
    String auId = EntityOperations.equals(author, null) ? nullStub : author.toIdString();
    // In secure mode the author id is repeated instead of reading fullName.
    String auNm = EntityOperations.equals(author, null) ? nullStub : secure ? auId : (String) PrimitiveAssociationSemantics.get(author, "fullName", String.class, null);
    String taId;
    String taTy;
    try {
      // If getTarget throws IllegalStateException, both target fields print "null" instead of the
      // whole call failing.
      Entity target = event.getTarget();
      taId = target.toIdString();
      taTy = target.getType();
    } catch (IllegalStateException ise) {
      taId = nullStub;
      taTy = nullStub;
    }
    Entity issue = event.getIssue();
    String isId = EntityOperations.equals(issue, null) ? nullStub : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    Byte marker = EntityOperations.equals(ape, null) ? null : (Byte) PrimitiveAssociationSemantics.get(ape, "marker", Byte.class, null);

    String delim = ":";
    StringBuilder sb = new StringBuilder();
    sb.append(evPt).append(delim);
    sb.append(evId).append(delim);
    sb.append(tyId).append(delim);
    sb.append(auId).append(delim);
    sb.append(time).append(delim);
    sb.append(isId).append(delim);
    sb.append(taId).append(delim);
    sb.append(taTy).append(delim);
    sb.append(meId).append(" [");
    sb.append(auNm).append("]");
    if (marker != null) {
      sb.append(delim).append(marker);
    }
    // Corruption is only checked when a persistent event is present.
    if (!EntityOperations.equals(ape, null) && (Boolean) PrimitiveAssociationSemantics.get(ape, "corrupted", Boolean.class, null)) {
      sb.append("*");
    }
    return sb.toString();
  }

  public static String toDebugString(Event event) {
    return toDebugInfo(event, false);
  }

  public static String toSecureDebugString(Event event) {
    return toDebugInfo(event, true);
  }

  public static String toDebugString(Entity entity) {
    return toDebugString(new SingleEvent(entity));
  }
}
