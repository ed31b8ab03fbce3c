/*
 * Turns one entity's change record from a transaction into persistent event entities. handle
 * classifies the entity as new, alive or deleted; for an alive entity it walks the changed
 * properties and links and emits one event per member that is not ignored. Every event goes
 * through createEvent, which builds it with the factory, attaches the marker and the issue, and
 * records it in the transaction data. Subclasses supply the classification, the ignore sets and
 * the issue binding, and may override hooks for stub members, updating members, newline handling
 * and creation or update times.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.event.ChangeHandler;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.event.InMemoryEventType;
import jetbrains.charisma.event.InMemoryTransactionEventsData;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractChangeHandler<V extends Entity> implements ChangeHandler {
  protected static Log log = LogFactory.getLog(AbstractChangeHandler.class);
  /**
   * When true, creating an event whose author is null throws instead of only logging a warning.
   */
  private boolean strictMode = false;

  /**
   * Substitutes the "undefinedUser" bean for a null author so events and timestamps always get an
   * author entity; createEvent still checks the original argument to report the missing author.
   */
  @NotNull
  private Entity getNotNullAuthor(@Nullable Entity author) {
    return EntityOperations.equals(author, null) ? (Entity) ServiceLocator.getBean("undefinedUser") : author;
  }

  /**
   * The branches are tested in order isNew, isAlive, isDeleted, so a new entity gets only an ADD
   * event even if the subclass also reports it alive; removed or ignored entities produce no
   * events at all.
   */
  public void handle(@NotNull final TransientEntityChange change, @NotNull final InMemoryTransactionEventsData data, @Nullable final EventMarker marker) {
    V v = (V) change.getTransientEntity();
    if (EntityOperations.isRemoved(v) || isIgnored(v)) {
      return;
    }
    final long timestamp = data.getTimestamp();
    final Entity author = data.getAuthor();
    // The factory is looked up once per call and handed to every event created below.
    PersistentEventFactory realtimeEventFactory = (PersistentEventFactory) ServiceLocator.getBean("realtimeEventFactory");
    if (isNew(v)) {
      createEvent(v, author, InMemoryEventType.ADD, timestamp, null, marker, realtimeEventFactory, data);
      // The base implementation of setCreationTime does nothing; subclasses that track a creator
      // and creation time override it.
      setCreationTime(v, getNotNullAuthor(author), timestamp);
    } else if (isAlive(v)) {
      Entity oldVersion = change.getSnapshotEntity();
      Entity newVersion = change.getTransientEntity();
      Iterable<String> changedProperties = change.getChangedProperties();
      boolean wasUpdated = false;
      if (changedProperties != null) {
        // Blob names are read from the snapshot lazily, only when the first non-stub property
        // shows up, and are then reused for the rest of the loop.
        List<String> blobNames = null;
        for (String propName : changedProperties) {
          if (isPropertyIgnorred(propName)) {
            continue;
          }
          // Stub members get a MODIFY_STUB event carrying only the member name, with no old or new
          // values.
          if (isStubChange(propName)) {
            createEvent(v, author, InMemoryEventType.MODIFY_STUB, timestamp, propName, marker, realtimeEventFactory, data);
          } else {
            if (blobNames == null) {
              blobNames = oldVersion.getBlobNames();
            }
            boolean isBlob = blobNames.contains(propName);
            // Blob properties are read as strings through getBlobString and others through
            // getProperty, the same way for the snapshot and the current version, so the two
            // values are comparable.
            Comparable oldValue = isBlob ? oldVersion.getBlobString(propName) : oldVersion.getProperty(propName);
            Comparable newValue = isBlob ? newVersion.getBlobString(propName) : newVersion.getProperty(propName);
            createPropEvent(v, author, propName, oldValue, newValue, timestamp, marker, realtimeEventFactory, data);
          }
          // Stub changes count toward wasUpdated too; with the default isUpdatingChange every
          // non-ignored property marks the entity as updated.
          wasUpdated = wasUpdated || isUpdatingChange(propName);
        }
      }
      Map<String, LinkChange> changedLinksDetaled = change.getChangedLinksDetaled();
      if (changedLinksDetaled != null) {
        for (LinkChange linkChange : changedLinksDetaled.values()) {
          String linkName = linkChange.getLinkName();
          if (isLinkIgnorred(linkName)) {
            continue;
          }
          if (isStubChange(linkName)) {
            createEvent(v, author, InMemoryEventType.MODIFY_STUB, timestamp, linkName, marker, realtimeEventFactory, data);
          } else if (linkChange.getRemovedEntitiesSize() != 0 || linkChange.getAddedEntitiesSize() != 0) {
            handleLinkChange(v, author, linkName, linkChange, timestamp, marker, realtimeEventFactory, data);
          } else {
            continue;
          }
          wasUpdated = wasUpdated || isUpdatingChange(linkName);
        }
      }
      // The update time is set at most once per handle call, after all property and link events
      // exist.
      if (wasUpdated) {
        setUpdatingTime(v, getNotNullAuthor(author), timestamp);
      }
    } else if (isDeleted(v) && hasNoRemoveEvent(v)) {
      createEvent(v, author, InMemoryEventType.REMOVE, timestamp, null, marker, realtimeEventFactory, data);
    }
  }

  /**
   * Takes the last persistent event of v and returns true when there is none or when its type is
   * not REMOVE.
   */
  private boolean hasNoRemoveEvent(V v) {
    Entity lastEvent = QueryOperations.getLast(EventMethods.getPersistentEventsDirect(v, null));
    return EntityOperations.equals(lastEvent, null) ||
           !EntityOperations.equals(AssociationSemantics.getToOne(lastEvent, "type"), EventTypeImpl.REMOVE.get());
  }

  protected abstract Entity getIssue(V v);

  protected abstract Entity setIssue(V v, Entity event);

  protected abstract boolean isNew(V v);

  protected void setCreationTime(V v, @NotNull Entity createdBy, long created) {
  }

  protected void setUpdatingTime(V v, @NotNull Entity updatedBy, long updated) {
  }

  protected boolean isUpdatingChange(String memberName) {
    return true;
  }

  public boolean isStubChange(String memberName) {
    return false;
  }

  protected boolean isFixedNewLinesProps(String propertyName) {
    return false;
  }

  protected abstract boolean isAlive(V v);

  protected abstract boolean isDeleted(V v);

  protected abstract boolean isIgnored(V v);

  protected abstract Set<String> getIgnoredProps();

  protected abstract Set<String> getIgnoredLinks();

  public abstract String getTypeName();

  /**
   * Besides the subclass's set, any name starting with the parent-to-child or child-to-parent link
   * prefixes is skipped.
   */
  public boolean isPropertyIgnorred(String propertyName) {
    return getIgnoredProps().contains(propertyName) || propertyName.startsWith("__PARENT_TO_CHILD_LINK_NAME__") || propertyName.startsWith("__CHILD_TO_PARENT_LINK_NAME__");
  }

  /**
   * Creates a MODIFY_PROPERTY event and stores the old and new values on it; for properties
   * flagged by isFixedNewLinesProps, carriage returns are stripped from both values first.
   */
  public Entity createPropEvent(V v, Entity author, String propertyName, Comparable oldValue, Comparable newValue, long timestamp, EventMarker marker, AbstractPersistentEventFactory factroy, InMemoryTransactionEventsData data) {
    Entity event = createEvent(v, author, InMemoryEventType.MODIFY_PROPERTY, timestamp, propertyName, marker, factroy, data);
    if (isFixedNewLinesProps(propertyName)) {
      ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).setPropertyChange(makeFixedNewLines(oldValue), makeFixedNewLines(newValue), event);
    } else {
      ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).setPropertyChange(oldValue, newValue, event);
    }
    return event;
  }

  /**
   * Casts to String, so it only suits string-valued properties: "a\r\nb" becomes "a\nb", and a
   * value with no '\r' is returned as the same instance.
   */
  private Comparable makeFixedNewLines(Comparable value) {
    if (value == null) {
      return null;
    }

    //noinspection ConstantConditions
    return ((String) value).indexOf('\r') >= 0 ? ((String) value).replace("\r", "") : value;
  }

  public boolean isLinkIgnorred(String linkName) {
    return getIgnoredLinks().contains(linkName);
  }

  /**
   * Overridable hook; by default the link's removed and added entities go onto a single
   * MODIFY_LINK event.
   */
  protected void handleLinkChange(V v, Entity author, String linkName, LinkChange linkChange, long timestamp, EventMarker marker, AbstractPersistentEventFactory factory, InMemoryTransactionEventsData data) {
    createLinkEvent(v, author, linkName, linkChange.getRemovedEntities(), linkChange.getAddedEntities(), timestamp, marker, factory, data);
  }

  public Entity createLinkEvent(V v, Entity author, String linkName, Iterable<? extends Entity> removed, Iterable<? extends Entity> added, long timestamp, EventMarker marker, AbstractPersistentEventFactory factory, InMemoryTransactionEventsData data) {
    Entity event = createEvent(v, author, InMemoryEventType.MODIFY_LINK, timestamp, linkName, marker, factory, data);
    ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).setRemovedLinks(removed, event);
    ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).setAddedLinks(added, event);
    return event;
  }

  /**
   * Steps run in a fixed order: the factory builds the event, the marker id is stored as a Byte,
   * setIssue binds the event and returns the issue, whose event sequence type is then updated with
   * the factory's class, and finally the event is recorded in data unless data is null.
   */
  public Entity createEvent(V target, @Nullable Entity author, InMemoryEventType type, long timestamp, String memberName, EventMarker marker, AbstractPersistentEventFactory factory, @Nullable InMemoryTransactionEventsData data) {
    Entity notNullAuthor = getNotNullAuthor(author);
    Entity event = factory.create(target, notNullAuthor, type, timestamp, memberName);
    if (marker != null) {
      PrimitiveAssociationSemantics.set(event, "marker", marker.getId(), Byte.class);
    }
    Entity issue = setIssue(target, event);
    EventMethods.updateEventSequenceType(issue, factory.getPersistentEventClass());
    if (data != null) {
      data.addCreatedEvent(type, issue, target, event);
    }
    if (log.isTraceEnabled()) {
      log.trace(DebugInfoMethods.toDebugString(event));
    }
    // Tests the original author, not the substituted one; the event is already built and recorded,
    // so in strict mode the exception comes after it exists.
    if (EntityOperations.equals(author, null)) {
      informAboutUndefinedAuthorEvent(event);
    }
    return event;
  }

  public void setStrictMode(boolean mode) {
    this.strictMode = mode;
  }

  /**
   * In strict mode throws with the event's debug string; otherwise logs a warning with a new
   * exception attached so the call stack is captured.
   */
  private void informAboutUndefinedAuthorEvent(Entity event) {
    String msg = "Created event " + DebugInfoMethods.toDebugString(event) + " with undefined author";
    if (strictMode) {
      throw new RuntimeException(msg);
    }
    if (log.isWarnEnabled()) {
      log.warn(msg, new RuntimeException("Event with undefined author event"));
    }
  }
}
