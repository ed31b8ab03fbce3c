/*
 * Stores and reads audit events on persistent entities. Each event links to its target through a
 * link named "target_" plus the target's entity type, and may carry to-many "added_" or "removed_"
 * links keyed by the event's memberName property. An old property value is kept either as the
 * plain "oldValue" property or, when a string change can be encoded by the vcdiff coder, as a
 * "deltaValue" blob that is decoded against the new value. Most instance methods fetch the
 * registered persistent class instance through DnqUtils and call through it rather than through
 * this. Link associations are added to the shared model metadata on demand, and setAddedLinks and
 * setRemovedLinks register their link before creating it.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.exodus.util.LightByteArrayOutputStream;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractPersistentEventImpl extends BasePersistentClassImpl {
  /**
   * Entity type key under which run() registers this instance; the other methods look the instance
   * up under the same literal "AbstractPersistentEvent".
   */
  private static String __ENTITY_TYPE__ = "AbstractPersistentEvent";
  private static final String OLD_VALUE_PROP_NAME = "oldValue";
  private static final String DELTA_VALUE_BLOB_NAME = "deltaValue";
  private static final String ADDED_LINK_NAME = "added";
  private static final String REMOVED_LINK_NAME = "removed";
  private static final String TARGET_LINK_NAME = "target";

  protected static Log log = LogFactory.getLog(AbstractPersistentEventImpl.class);
  /**
   * Registers this instance with DnqUtils so that the getPersistentClassInstance(entity,
   * "AbstractPersistentEvent") lookups used throughout resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Throws on every call: NullPointerException for a null entity, otherwise
   * UnsupportedOperationException.
   */
  public String getTypePrefix(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Wraps the to-many link in a lazy filter that drops null and removed entities, so callers see
   * only live linked entities.
   */
  private Iterable<Entity> getToManyAlive(final String linkName, Entity entity) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(entity, linkName)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
      }
    });
  }

  /**
   * Returns the live entities of the first link whose name starts with "removed", for example
   * "removed_tags" when memberName is "tags". Only the first matching link is read, and an entity
   * with no such link yields an empty iterable.
   */
  @NotNull
  public Iterable<Entity> getRemovedLinks(Entity entity) {
    List<String> linkNames = entity.getLinkNames();
    for (String linkName : linkNames) {
      if (linkName.startsWith(REMOVED_LINK_NAME)) {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getToManyAlive(linkName, entity);
      }
    }
    return EntityIterableBase.EMPTY;
  }

  /**
   * Null or empty input does nothing. The link name comes from the current memberName and is
   * registered in metadata once, using the first entity's type, before any link is created. The
   * loop then adds the first entity and each one after it.
   */
  void setRemovedLinks(@Nullable Iterable<? extends Entity> entities, Entity entity) {
    if (entities == null) {
      return;
    }
    Iterator<? extends Entity> itr = Sequence.fromIterable(entities).iterator();
    if (itr.hasNext()) {
      Entity removedEntity = itr.next();
      String linkName = this.getRemovedLinkName((String) PrimitiveAssociationSemantics.get(entity, "memberName", String.class, null));
      registerLinkAssociation(linkName, removedEntity.getType(), removedEntity);
      while (true) {
        DirectedAssociationSemantics.createToMany(entity, linkName, removedEntity);
        if (!(itr.hasNext())) {
          break;
        }
        removedEntity = itr.next();
      }
    }
  }

  /**
   * Clears the link whose name is derived from the current memberName, so it must match the
   * memberName that was set when the links were created.
   */
  void clearRemovedLinks(Entity entity) {
    String linkName = this.getRemovedLinkName((String) PrimitiveAssociationSemantics.get(entity, "memberName", String.class, null));
    DirectedAssociationSemantics.clearToMany(entity, linkName);
  }

  /**
   * Same lookup as getRemovedLinks, but for the first link whose name starts with "added".
   */
  @NotNull
  public Iterable<Entity> getAddedLinks(Entity entity) {
    List<String> linkNames = entity.getLinkNames();
    for (String linkName : linkNames) {
      if (linkName.startsWith(ADDED_LINK_NAME)) {
        return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getToManyAlive(linkName, entity);
      }
    }
    return EntityIterableBase.EMPTY;
  }

  /**
   * Mirrors setRemovedLinks for the "added_" link: it registers the association once with the
   * first entity's type, then links every entity.
   */
  void setAddedLinks(@Nullable Iterable<? extends Entity> entities, Entity entity) {
    if (entities == null) {
      return;
    }
    Iterator<? extends Entity> itr = Sequence.fromIterable(entities).iterator();
    if (itr.hasNext()) {
      Entity addedEntity = itr.next();
      String linkName = this.getAddedLinkName((String) PrimitiveAssociationSemantics.get(entity, "memberName", String.class, null));
      registerLinkAssociation(linkName, addedEntity.getType(), addedEntity);
      while (true) {
        DirectedAssociationSemantics.createToMany(entity, linkName, addedEntity);
        if (!(itr.hasNext())) {
          break;
        }
        addedEntity = itr.next();
      }
    }
  }

  void clearAddedLinks(Entity entity) {
    String linkName = this.getAddedLinkName((String) PrimitiveAssociationSemantics.get(entity, "memberName", String.class, null));
    DirectedAssociationSemantics.clearToMany(entity, linkName);
  }

  /**
   * True only when the event's "type" link points to the MODIFY_PROPERTY event type.
   */
  public boolean isPropertyChange(Entity entity) {
    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "type"), EventTypeImpl.MODIFY_PROPERTY.get());
  }

  /**
   * Never returns null. A missing target raises IllegalStateException, whose message names the
   * entity id and the target type inferred from the entity's link names.
   */
  @NotNull
  public Entity getTarget(Entity entity) {
    Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getNullableTarget(entity);
    if (EntityOperations.equals(target, null)) {
      String msg = entity.toIdString() + " has undefined target " + ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getTargetPersistentClass(entity);
      throw new IllegalStateException(msg);
    }
    return target;
  }

  /**
   * Takes the first "target…" link other than "target_Issue" and strips the six-letter prefix,
   * keeping the underscore, so "target_Comment" yields "_Comment". Falls back to "Issue".
   */
  private String getTargetPersistentClass(Entity entity) {
    final String issueTargetLinkName = getTargetAssociationName("Issue");
    for (String linkName : entity.getLinkNames()) {
      if (linkName.startsWith(TARGET_LINK_NAME) && !(linkName.equals(issueTargetLinkName))) {
        return linkName.substring(TARGET_LINK_NAME.length());
      }
    }
    return "Issue";
  }

  @Nullable
  public Entity getNullableTarget(Entity entity) {
    return AssociationSemantics.getToOne(entity, ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getActualTargetLinkName(entity));
  }

  /**
   * Prefers any non-issue target link present on the entity, such as "target_Comment", and falls
   * back to "target_Issue". An event holding both links therefore resolves to the non-issue one.
   */
  private String getActualTargetLinkName(Entity entity) {
    final String issueTargetLinkName = getTargetAssociationName("Issue");
    for (String linkName : entity.getLinkNames()) {
      if (linkName.startsWith(TARGET_LINK_NAME) && !(linkName.equals(issueTargetLinkName))) {
        return linkName;
      }
    }
    return issueTargetLinkName;
  }

  /**
   * The link name follows the new target's type, so an Issue target goes under "target_Issue". A
   * previous target of a different type stays linked under its own name; resetTarget clears it
   * first.
   */
  public void setTarget(Entity newTarget, Entity entity) {
    String targetPersistentType = newTarget.getType();
    String targetAssociationName = getTargetAssociationName(targetPersistentType);
    DirectedAssociationSemantics.setToOne(entity, targetAssociationName, newTarget);
  }

  /**
   * Reads "target_Issue" directly, unlike getNullableTarget, which prefers other target links.
   */
  public Entity getIssue(Entity entity) {
    final String issueTargetLinkName = getTargetAssociationName("Issue");

    return DnqUtils.cast(AssociationSemantics.getToOne(entity, issueTargetLinkName), "Issue");
  }

  public void setIssue(Entity issue, Entity entity) {
    ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).setTarget(issue, entity);
  }

  /**
   * Goes through getTarget, so it throws IllegalStateException when no target is set.
   */
  public void clearTarget(Entity entity) {
    String targetAssociationName = getTargetAssociationName(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getTarget(entity).getType());
    DirectedAssociationSemantics.setToOne(entity, targetAssociationName, null);
  }

  /**
   * The order matters: clearing first removes the old link, whose name depends on the old target's
   * type, before the link for the new target is set.
   */
  public void resetTarget(Entity newTarget, Entity entity) {
    ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).clearTarget(entity);
    ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).setTarget(newTarget, entity);
  }

  /**
   * Returns only the local part of the id; the entity type part is dropped.
   */
  public long getId(Entity entity) {
    EntityId entityId = entity.getId();
    return entityId.getLocalId();
  }

  /**
   * When a delta blob exists, the old value is rebuilt by decoding that blob against newValue,
   * which must be non-null and is cast to String. Otherwise the plain oldValue property is
   * returned.
   */
  public Comparable getOldPropertyValue(final Comparable newValue, Entity entity) {
    final InputStream deltaStream = PrimitiveAssociationSemantics.getBlob(entity, DELTA_VALUE_BLOB_NAME);
    if (deltaStream != null) {
      if (newValue == null) {
        throw new RuntimeException("Trial to decode null value");
      }
      return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).decode((String) newValue, deltaStream, entity);
    }

    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).getOldPropertyDirectly(entity);
  }

  public boolean hasDeltaPropertyValue(Entity entity) {
    return PrimitiveAssociationSemantics.getBlob(entity, DELTA_VALUE_BLOB_NAME) != null;
  }

  /**
   * Same test as hasDeltaPropertyValue.
   */
  public boolean isDeltaEncoded(Entity entity) {
    return PrimitiveAssociationSemantics.getBlob(entity, DELTA_VALUE_BLOB_NAME) != null;
  }

  public void setOldPropertyDirectly(Comparable value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, OLD_VALUE_PROP_NAME, value);
  }

  public Comparable getOldPropertyDirectly(Entity entity) {
    return (Comparable) PrimitiveAssociationSemantics.get(entity, "oldValue", null);
  }

  public InputStream getDeltaBlob(Entity entity) {
    return PrimitiveAssociationSemantics.getBlob(entity, DELTA_VALUE_BLOB_NAME);
  }

  public void setDeltaBlob(InputStream blob, Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, DELTA_VALUE_BLOB_NAME, blob);
  }

  /**
   * The delta blob and the plain property are alternatives: each call writes one or the other,
   * depending on the result of encode.
   */
  public void setPropertyChange(@Nullable Comparable oldValue, @Nullable Comparable newValue, Entity entity) {
    // only string values are delta-encoded; everything else is stored as is
    if (oldValue != null && newValue != null && oldValue instanceof String) {
      // The blob wraps only the first size() bytes of the stream's array.
      LightByteArrayOutputStream deltaStream = new LightByteArrayOutputStream();
      boolean succed = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).encode((String) oldValue, (String) newValue, deltaStream, entity);
      if (succed) {
        ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).setDeltaBlob(new ByteArrayInputStream(deltaStream.toByteArray(), 0, deltaStream.size()), entity);
      } else {
        ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).setOldPropertyDirectly(oldValue, entity);
      }
    } else {
      ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractPersistentEvent")).setOldPropertyDirectly(oldValue, entity);
    }
  }

  /**
   * The coder's boolean result decides whether the delta or the plain value is stored. An
   * IOException is rethrown unchecked, with the event's debug string in the message.
   */
  private boolean encode(@NotNull String oldValue, @NotNull String newValue, OutputStream output, Entity entity) {
    try {
      return ((IVcDiffCoder) ServiceLocator.getBean("vcDiffCoder")).encode(oldValue, newValue, output);
    } catch (IOException ioe) {
      throw new RuntimeException("Could not count property delta for persistent event " + DebugInfoMethods.toDebugString(entity), ioe);
    }
  }

  /**
   * Both IllegalArgumentException and IOException from the coder are rethrown as RuntimeException
   * with the same message.
   */
  public String decode(@NotNull String newValue, InputStream deltaStream, Entity entity) {
    try {
      return ((IVcDiffCoder) ServiceLocator.getBean("vcDiffCoder")).decode(newValue, deltaStream);
    } catch (IllegalArgumentException iae) {
      throw new RuntimeException("Could not decode vcdiff", iae);
    } catch (IOException ioe) {
      throw new RuntimeException("Could not decode vcdiff", ioe);
    }
  }

  /**
   * Creates a new entity of type AbstractPersistentEvent through the registered instance.
   */
  static Entity constructor() {
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(null, "AbstractPersistentEvent"))._constructor("AbstractPersistentEvent");
  }

  /**
   * Keeps the events whose "target_<type>" link is non-null; for example, "Issue" filters on
   * "target_Issue".
   */
  public static Iterable<Entity> byTargetType(Iterable<Entity> events, String targetType) {
    String targetLinkName = getTargetAssociationName(targetType);
    return QueryOperations.query(events, "AbstractPersistentEvent", new LinkNotNull(targetLinkName));
  }

  /**
   * Yields distinct issues reached through "target_Issue" from the given events.
   */
  public static Iterable<Entity> getTargetIssues(Iterable<Entity> events) {
    final String targetLinkName = getTargetAssociationName("Issue");
    return QueryOperations.selectManyDistinct(events, targetLinkName);
  }

  public static String getAddedLinkName(String memberName) {
    return ADDED_LINK_NAME + "_" + memberName;
  }

  public static String getRemovedLinkName(String memberName) {
    return REMOVED_LINK_NAME + "_" + memberName;
  }

  /**
   * This is only a prefix test, so any name beginning with "added" or "removed" matches, not only
   * names built by getAddedLinkName or getRemovedLinkName.
   */
  public static boolean isAddedOrRemovedLinkName(@NotNull final String linkName) {
    return linkName.startsWith(ADDED_LINK_NAME) || linkName.startsWith(REMOVED_LINK_NAME);
  }

  public static String getTargetAssociationName(String targetPersistentType) {
    return TARGET_LINK_NAME + "_" + targetPersistentType;
  }

  /**
   * Adds a directed 0..1 association from AbstractPersistentEvent to the given type under
   * "target_<type>". The existence check and the add run under the metadata monitor, so concurrent
   * calls add it at most once. The debug line is logged even when the association already exists.
   */
  public static void registerTargetAssociation(String targetPersistentType) {
    if (log.isDebugEnabled()) {
      log.debug("Registered constraint for association: AbstractPersistentEvent to " + targetPersistentType);
    }
    final String targetAssociationName = getTargetAssociationName(targetPersistentType);
    ModelMetaDataImpl mmd = ((ModelMetaDataImpl) ServiceLocator.getBean("modelMetaData"));
    synchronized (mmd) {
      if (!mmd.hasAssociation("AbstractPersistentEvent", targetPersistentType, targetAssociationName)) {
        mmd.addAssociation("AbstractPersistentEvent", targetPersistentType, AssociationType.Directed, targetAssociationName, AssociationEndCardinality._0_1, false, true, true, true, null, null, false, false, false, false);
      }
    }
  }

  /**
   * For a linked type with no entity metadata, it logs an error and registers nothing;
   * targetEntity only enriches that message. Otherwise it adds a directed 0..n association once,
   * with the check done under the metadata monitor.
   */
  public static void registerLinkAssociation(String associationName, String linkedEntityPeristentType, @Nullable Entity targetEntity) {
    ModelMetaDataImpl mmd = ((ModelMetaDataImpl) ServiceLocator.getBean("modelMetaData"));
    if (mmd.getEntityMetaData(linkedEntityPeristentType) == null) {
      String targetEntityInfo = EntityOperations.equals(targetEntity, null) ? "" : " in " + targetEntity.toIdString();
      if (log.isErrorEnabled()) {
        log.error("Could not register association " + associationName + "[AbstractPersistentEvent->" + linkedEntityPeristentType + "]" + targetEntityInfo + ", no " + linkedEntityPeristentType + " entity type info");
      }
    } else {
      synchronized (mmd) {
        if (!mmd.hasAssociation("AbstractPersistentEvent", linkedEntityPeristentType, associationName)) {
          mmd.addAssociation("AbstractPersistentEvent", linkedEntityPeristentType, AssociationType.Directed, associationName, AssociationEndCardinality._0_n, false, true, false, true, null, null, false, false, false, false);
        }
      }
    }
  }
}
