/*
 * Stands in the event list for a persistent event whose property rollback threw, keeping only the
 * source event.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

public class CorruptedEvent extends SingleEvent {
  private static final String CORRUPTED_MEMBER_NAME = "corrupted$";

  public CorruptedEvent(Entity pEvent) {
    super(pEvent);
  }

  public String getMemberName() {
    // Prefixes the stored member name with "corrupted$", or yields the bare prefix when none is
    // stored. Example: memberName "summary" gives "corrupted$summary".
    return CORRUPTED_MEMBER_NAME + (PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null) == null ? "" : (String) PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null));
  }
}
