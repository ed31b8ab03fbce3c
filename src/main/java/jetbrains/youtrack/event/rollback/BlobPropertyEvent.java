/*
 * Carries a property change whose old and new values are blob streams. Each stream is turned into
 * a string on first request and then cached. There are never any added or removed links. The event
 * type falls back to the persistent event's own "type" link when none was given.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class BlobPropertyEvent extends SingleEvent {
  private InputStream newPropertyValue;
  private String newPropertyValueString;
  private InputStream oldPropertyValue;
  private String oldPropertyValueString;
  private String memberName;
  private Entity type;


  public BlobPropertyEvent(Entity event, String memberName, InputStream oldPropertyValue, InputStream newPropertyValue, Entity type) {
    super(event);
    this.memberName = memberName;
    this.oldPropertyValue = oldPropertyValue;
    this.newPropertyValue = newPropertyValue;
    this.type = type;
  }

  public String getMemberName() {
    return memberName;
  }

  /**
   * The converted string is kept so the stream is consumed only once; a null result is not cached,
   * so a later call converts the stream again.
   */
  public Comparable getOldPropertyValue() {
    if(oldPropertyValueString != null) {
      return oldPropertyValueString;
    }

    String result = blobToString(oldPropertyValue);
    oldPropertyValueString = result;
    return result;
  }

  public Comparable getNewPropertyValue() {
    if(newPropertyValueString != null) {
      return newPropertyValueString;
    }

    String result = blobToString(newPropertyValue);
    newPropertyValueString = result;
    return result;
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
    // Uses the type passed to the constructor when it is non-null, otherwise the type linked from
    // the underlying persistent event.
    return EntityOperations.equals(type, null) ? AssociationSemantics.getToOne(pEvent, "type") : type;
  }

  public boolean isVisible() {
    return true;
  }
}
