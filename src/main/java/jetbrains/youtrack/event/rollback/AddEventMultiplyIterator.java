/*
 * Expands one ADD persistent event into property-change events, one for each non-null value held
 * in the entity's property snapshot. Each produced event is typed MODIFY_PROPERTY, with a null old
 * value and the snapshot value as the new value.
 */
package jetbrains.youtrack.event.rollback;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.events.EventTypeImpl;

public class AddEventMultiplyIterator implements Iterator<SingleEvent> {
  private Iterator<IMapping<String, Object>> nonNullPropertiesIterator;
  private Entity addEvent;

  public AddEventMultiplyIterator(Entity addEvent, EntityPropertiesHistorySnapshot previousSnapshot) {
    this.addEvent = addEvent;

    // Entries with a null value are dropped, so a snapshot with no set members yields no events at
    // all.
    nonNullPropertiesIterator = Sequence.fromIterable(previousSnapshot.getProperties()).where(new IWhereFilter<IMapping<String, Object>>() {
      public boolean accept(IMapping<String, Object> it) {
        return it.value() != null;
      }
    }).iterator();
  }

  public boolean hasNext() {
    return nonNullPropertiesIterator.hasNext();
  }

  public SingleEvent next() {
    IMapping<String, Object> property = nonNullPropertiesIterator.next();
    return SingleEvent.propertyEventFromAPE(addEvent, property.key(), null, property.value(), EventTypeImpl.MODIFY_PROPERTY.get());
  }

  public void remove() {
    // Produced events cannot be removed from the expansion.
    throw new UnsupportedOperationException("You can not delete ADD event from ADD event sequence");
  }
}
