/*
 * Carries a property change whose old and new values are fixed at construction. There are never
 * any added or removed links, and the event is always visible.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class PropertyEvent extends SingleEvent {
  private Comparable newPropertyValue;
  private Comparable oldPropertyValue;
  private String memberName;
  private Entity type;


  public PropertyEvent(Entity event, String memberName, Comparable oldPropertyValue, Comparable newPropertyValue, Entity type) {
    super(event);
    this.memberName = memberName;
    this.oldPropertyValue = oldPropertyValue;
    this.newPropertyValue = newPropertyValue;
    this.type = type;
  }

  public String getMemberName() {
    return memberName;
  }

  public Comparable getOldPropertyValue() {
    return oldPropertyValue;
  }

  public Comparable getNewPropertyValue() {
    return newPropertyValue;
  }

  public Iterable<Entity> getRemovedLinks() {
    return EntityIterableBase.EMPTY;
  }

  public Iterable<Entity> getAddedLinks() {
    return EntityIterableBase.EMPTY;
  }

  public boolean isPropertyChange() {
    return true;
  }

  public Entity getType() {
    // Uses the type given at construction when it is non-null, otherwise the "type" link of the
    // underlying persistent event. rollback passes null here, while the ADD expansion passes
    // MODIFY_PROPERTY.
    return EntityOperations.equals(type, null) ? AssociationSemantics.getToOne(pEvent, "type") : type;
  }

  public boolean isVisible() {
    return true;
  }
}
