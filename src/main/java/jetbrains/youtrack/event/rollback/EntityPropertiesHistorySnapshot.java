/*
 * Holds the property and blob values of one entity and steps them back through its change events.
 * The constructor copies the current values, skipping members the change handler ignores or treats
 * as stub changes. rollback then replaces one member with its value before a given event and
 * returns the matching change event. getProperties exposes what remains once the walk reaches the
 * entity's creation.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractChangeHandler;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class EntityPropertiesHistorySnapshot {
  protected static Log log = LogFactory.getLog(EntityPropertiesHistorySnapshot.class);
  // property names map to their values, blob names map to input streams
  private final Map<String, Object> properties = MapSequence.fromMap(new HashMap<String, Object>());
  private Entity entity;


  // Starts from the current property and blob values of the entity.
  public EntityPropertiesHistorySnapshot(Entity target) {
    entity = target;
    // With no change handler for the target, every property and blob is copied.
    AbstractChangeHandler handler = EventMethods.getAbstractChangeHandler(((EventIssueListener) ServiceLocator.getBean("eventIssueListener")), target);
    for (String prop : ListSequence.fromList(entity.getPropertyNames())) {
      if (handler != null && (handler.isPropertyIgnorred(prop) || handler.isStubChange(prop))) {
        continue;
      }

      MapSequence.fromMap(properties).put(prop, entity.getProperty(prop));
    }

    for (String blob : ListSequence.fromList(entity.getBlobNames())) {
      if (handler != null && (handler.isPropertyIgnorred(blob) || handler.isStubChange(blob))) {
        continue;
      }

      MapSequence.fromMap(properties).put(blob, entity.getBlob(blob));
    }
  }

  // Reverts the event's member to its old value and returns the resulting change event.
  public SingleEvent rollback(Entity pEvent) {
    // The finally block writes this back in every case. It holds the old value on success, the
    // unchanged current value if deriving the old one throws, and null if reading the current one
    // throws.
    Comparable propertyState = null;
    String prop = (String) PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null);

    SingleEvent event;

    try {
      Comparable newValue = getProperty(prop);
      propertyState = newValue;

      // Derives the value before the event from the value after it. Example: the snapshot has
      // summary "B" and the event changed "A" to "B", so new is "B", old is "A", and the snapshot
      // now holds "A" for older events.
      Comparable oldValue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getOldPropertyValue(propertyState, pEvent);
      propertyState = oldValue;
      event = SingleEvent.propertyEventFromAPE(pEvent, prop, oldValue, newValue, null);

    } catch (RuntimeException re) {
      // Any runtime failure becomes a CorruptedEvent, logged and returned after the finally block
      // has updated the snapshot.
      event = new CorruptedEvent(pEvent);
      if (log.isWarnEnabled()) {
        log.warn("Skip corrupted event: " + DebugInfoMethods.toDebugString(event) + ", " + re.getMessage());
      }
      return event;
    } finally {
      MapSequence.fromMap(properties).put(prop, propertyState);
    }

    return event;
  }

  @Nullable
  public Comparable getProperty(String propName) throws RuntimeException {
    Object rawValue = MapSequence.fromMap(properties).get(propName);
    Comparable value;
    // A non-null value that is not Comparable is taken to be a blob stream and converted with
    // blobToString; strings and other Comparables are returned as stored.
    if (rawValue != null && !(rawValue instanceof Comparable)) {
      value = SingleEvent.blobToString((InputStream) rawValue);
    } else {
      value = (Comparable) rawValue;
    }

    return value;
  }

  public Iterable<IMapping<String, Object>> getProperties() {
    // Returns the current name-to-value pairs as a list sequence; blob entries are returned as
    // stored, not converted.
    return MapSequence.fromMap(properties).toListSequence();
  }
}
