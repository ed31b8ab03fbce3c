/*
 * Detects property-change events that repeat the previous one for the same target and property,
 * comparing old values held in a per-key PropertyAccumulator. Keys join the target id string and
 * memberName with a colon. Delta-encoded events disable the accumulator and are never flagged. The
 * next plain event then only re-arms it with its own old value.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class DirectPropEventAccumulationChecker {
  private static final String DELIMITER = ":";

  private final Map<String, PropertyAccumulator> propertyAccumulators;
  public DirectPropEventAccumulationChecker(){
    propertyAccumulators = MapSequence.fromMap(new HashMap<String, PropertyAccumulator>());
  }

  public boolean breaksAccumulation(Entity ape){
    String categoryKey = ((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getTarget(ape).toIdString() + DELIMITER + (String) PrimitiveAssociationSemantics.get(ape, "memberName", String.class, null);
    PropertyAccumulator valueAccumulator = MapSequence.fromMap(this.propertyAccumulators).get(categoryKey);
    if(valueAccumulator == null){
      valueAccumulator = new PropertyAccumulator();
      MapSequence.fromMap(this.propertyAccumulators).put(categoryKey, valueAccumulator);
    }

    boolean eventDuplicated;
    if(((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).isDeltaEncoded(ape)){
      valueAccumulator.disable();
      eventDuplicated = false;
    } else {
      Comparable valueFromCurrentEvent = ((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getOldPropertyValue(null, ape);
      if(valueAccumulator.isDisabled()){
        valueAccumulator.enableWithValue(valueFromCurrentEvent);
        eventDuplicated = false;
      } else {
        Comparable valueFromPreviousEvent = valueAccumulator.getValue();
        // Two non-null values are compared with compareTo; if either is null, equality decides, so
        // two nulls match. For example, old values 5, 5, 7 in a row: the second is flagged and the
        // accumulator stays at 5, and the third differs and stores 7.
        if(valueFromPreviousEvent != null && valueFromCurrentEvent != null){
          eventDuplicated = valueFromPreviousEvent.compareTo(valueFromCurrentEvent) == 0;
        } else {
          eventDuplicated = valuesEqual(valueFromCurrentEvent, valueFromPreviousEvent);
        }
        // A duplicate leaves the stored value untouched, since it already compares equal to the
        // current one.
        if(!eventDuplicated){
          valueAccumulator.enableWithValue(valueFromCurrentEvent);
        }
      }
    }
    return eventDuplicated;
  }

  public void clear(){
    this.propertyAccumulators.clear();
  }

  private static boolean valuesEqual(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Starts disabled with no value, so the first plain event for a key is never a duplicate.
   */
  private class PropertyAccumulator {
    private boolean disabled;
    private Comparable value;

    public PropertyAccumulator(){
      disabled = true;
      value = null;
    }

    private Comparable getValue(){
      return value;
    }

    private void enableWithValue(Comparable value){
      this.disabled = false;
      this.value = value;
    }

    private boolean isDisabled(){
      return this.disabled;
    }

    private void disable(){
      this.disabled = true;
    }
  }
}
