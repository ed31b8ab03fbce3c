/*
 * Records the history events of imported issues. Each add, remove, field or property change goes
 * to a change handler together with the imported-event factory, so every stored event is an
 * ImportedPersistentEvent. Custom field values arrive as strings or entities and are turned into
 * field values or entities through the project custom field before the event is made. A link whose
 * target issue may not exist yet is first saved as a stub event whose "temporary" property holds
 * delimited text. A later batch pass, instantiateLinkEvents, parses that text, finds the target
 * issue by jiraId, turns the stub into a link-change event and creates the real link.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.event.InMemoryEventType;
import jetbrains.charisma.links.persistent.AbstractIssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class ImportedPersistentEventImpl extends AbstractPersistentEventImpl {


  /**
   * Entity type name that run registers this instance under and that constructor looks it up by.
   */
  private static String __ENTITY_TYPE__ = "ImportedPersistentEvent";
  /**
   * memberName that marks stub link events; instantiateLinkEvents finds stubs by this value
   * together with the MODIFY_STUB type.
   */
  private static final String LINK_STUB_EVENT_MEMBER_NAME = "__LINK_STUB__";
  /**
   * Separator in the stub text; a link type name that itself contains "/" splits into more than
   * three parts, and instantiation then skips that stub.
   */
  private static final String TEMPORARY_INFO_DELIMITER = "/";
  /**
   * Direction keys stored in the stub text; when the stub is read back, any value other than the
   * outward key counts as inward.
   */
  private static final String OUTWARD_LINK_KEY = "o";
  private static final String INWARD_LINK_KEY = "i";
  private static final String TYPE_PREFIX = "IM";
  protected static Log log = LogFactory.getLog(ImportedPersistentEventImpl.class);




  /**
   * Registers this instance under the entity type name so that the static constructor can find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String typeName) {
    final Entity result = super._constructor(typeName);

    return result;
  }

  public String getTypePrefix(Entity e) {
    return TYPE_PREFIX;
  }

  /**
   * Gets the instance registered under the entity type name and creates a new entity of that type
   * through it.
   */
  static Entity constructor() {
    return ((ImportedPersistentEventImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ImportedPersistentEventImpl.__ENTITY_TYPE__);
  }

  /**
   * The handler is the one EventMethods chooses for this issue; passing the imported-event factory
   * makes the stored event an imported one.
   */
  public static void createAddEvent(final Entity importedIssue, final Entity author, final long timestamp) {

    EventMethods.getAbstractChangeHandler((EventIssueListener) ServiceLocator.getBean("eventIssueListener"), importedIssue).createEvent(importedIssue, author, InMemoryEventType.ADD, timestamp, null, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
  }

  /**
   * Same route as createAddEvent, but with the REMOVE event type.
   */
  public static void createRemoveEvent(final Entity importedIssue, final Entity author, final long timestamp) {

    EventMethods.getAbstractChangeHandler((EventIssueListener) ServiceLocator.getBean("eventIssueListener"), importedIssue).createEvent(importedIssue, author, InMemoryEventType.REMOVE, timestamp, null, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
  }

  /**
   * Routes a change by field kind: tags and multi-value fields become set-difference link events,
   * simple fields become property events, and single-value entity fields become link events with
   * one removed and one added entity.
   */
  public static void createFieldEvent(final Entity issue, final Entity author, final long timestamp, final String fieldName, final Object oldData, final Object newData) {
    // Tags are handled before the custom field lookup; a string entry is resolved by getTag with
    // the project leader as owner, and an entity entry is used as is.
    if ("tags".equals(fieldName)) {
      final _FunctionTypes._return_P1_E0<? extends Entity, ? super Object> converter = new _FunctionTypes._return_P1_E0<Entity, Object>() {
        public Entity invoke(Object obj) {
          return (obj instanceof String ?
            IssueTagImpl.getTag(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(issue, "project"), "leader"), (String) obj, true) :
            (Entity) obj
          );
        }
      };
      createLinkEvent(issue, author, timestamp, "tags", (List<Object>) oldData, (List<Object>) newData, converter);
      return;
    }
    // findField throws UnknownFieldException when no field matches, so an unknown field name stops
    // the whole event.
    final Entity field = findField(issue, fieldName);
    final Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    // The event member name is the prototype's id, not the fieldName passed in.
    final String memberName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);

    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isSimple(field)) {
      // Simple field values arrive as strings and are parsed by the field; a null string stays
      // null.
      final Comparable oldValue = (Comparable) fromStringNullSafe(field, (String) oldData);
      final Comparable newValue = (Comparable) fromStringNullSafe(field, (String) newData);
      ((AbstractChangeHandler) ServiceLocator.getBean("issueChangeHandler")).createPropEvent(issue, author, memberName, oldValue, newValue, timestamp, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
    } else {
      // Strings are parsed by the field into entities, and values that are already entities pass
      // through unchanged.
      final _FunctionTypes._return_P1_E0<? extends Entity, ? super Object> converter = new _FunctionTypes._return_P1_E0<Entity, Object>() {
        public Entity invoke(Object obj) {
          return (obj instanceof String ? (Entity) fromStringNullSafe(field, (String) obj) : (Entity) obj);
        }
      };
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isMultivalue(field)) {
        createLinkEvent(issue, author, timestamp, memberName, (List<Object>) oldData, (List<Object>) newData, converter);
      } else {
        // A single-value change becomes a one-element removed set and a one-element added set,
        // with no diff between them.
        final Iterable<Entity> removedEntities = QueryOperations.<Entity>singleton((Entity) converter.invoke(oldData));
        final Iterable<Entity> addedEntities = QueryOperations.<Entity>singleton((Entity) converter.invoke(newData));
        ((AbstractChangeHandler) ServiceLocator.getBean("issueChangeHandler")).createLinkEvent(issue, author, memberName, removedEntities, addedEntities, timestamp, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
      }
    }
  }

  /**
   * Only "resolved" is converted; every other property is passed on unchanged.
   */
  public static void createPropEvent(final Entity issue, final Entity author, final long timestamp, final String propName, final Comparable oldVal, final Comparable newVal) {
    Comparable _oldVal = oldVal, _newVal = newVal;
    if ("resolved".equals(propName)) {
      // "resolved" arrives as a Double and is cut to a long, so 1.5E12 becomes 1500000000000 and
      // any fraction is dropped.
      _oldVal = (oldVal == null ? null : ((Double) oldVal).longValue());
      _newVal = (newVal == null ? null : ((Double) newVal).longValue());
    }

    EventMethods.getAbstractChangeHandler((EventIssueListener) ServiceLocator.getBean("eventIssueListener"), issue).createPropEvent(issue, author, propName, _oldVal, _newVal, timestamp, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
  }

  /**
   * Stores the link only as a stub, since the target is known only by its external id; an unknown
   * link type throws here, while instantiateLinkEvent logs and skips instead.
   */
  public static void createStubLinkEvent(final Entity fromIssue, final Entity author, final long timestamp, final String linkTypeName, final boolean outward, final String jiraIssueToId) {
    final Entity linkPrototype = IssueLinkPrototypeImpl.find(linkTypeName);
    if (EntityOperations.equals(linkPrototype, null)) {
      throw new RuntimeException("Could not find issue link type " + linkTypeName);
    }
    // create stub link event
    final Entity event = DnqUtils.cast(((AbstractChangeHandler) ServiceLocator.getBean("issueChangeHandler")).createEvent(fromIssue, author, InMemoryEventType.MODIFY_STUB, timestamp, LINK_STUB_EVENT_MEMBER_NAME, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null), "ImportedPersistentEvent");

    // Builds "type/direction/id", for example "Relates/o/ABC-12" for an outward Relates link to
    // ABC-12.
    final StringBuilder tempBuilder = new StringBuilder(linkTypeName);
    tempBuilder.append(TEMPORARY_INFO_DELIMITER).append(outward ? OUTWARD_LINK_KEY : INWARD_LINK_KEY);
    tempBuilder.append(TEMPORARY_INFO_DELIMITER).append(jiraIssueToId);
    PrimitiveAssociationSemantics.set(event, "temporary", tempBuilder.toString(), String.class);
  }

  /**
   * Loads all stub events in one transaction, then hands the total count to doUnitTransactionalNew
   * with a callback that handles the next unitPack events each time it is called.
   */
  public static void instantiateLinkEvents() {
    final Wrappers._T<List<Entity>> linkStubEvents = new Wrappers._T<List<Entity>>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        linkStubEvents.value = Sequence.fromIterable(QueryOperations.query(null, "ImportedPersistentEvent", new And(new LinkEqual("type", EventTypeImpl.MODIFY_STUB.get()), new PropertyEqual("memberName", LINK_STUB_EVENT_MEMBER_NAME)))).toListSequence();
      }
    });
    final Wrappers._int totalProcessed = new Wrappers._int(0);
    RefactoringUtil.doUnitTransactionalNew("processed %d events", linkStubEvents.value.size(), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer unitPack) {
        int unitProcessed = 0;
        // Skipping totalProcessed makes each unit start where the previous one ended; after two
        // units of 100, the third starts at index 200.
        for (Entity ipEvent : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(linkStubEvents.value, totalProcessed.value), unitPack))) {
          instantiateLinkEvent(ipEvent);
          unitProcessed++;
        }
        // The counter is advanced only after the whole unit, and the returned count tells the
        // caller how many events this unit handled.
        totalProcessed.value += unitProcessed;
        return unitProcessed;
      }
    }, "Instantiation of imported stub link events", 100);
  }

  /**
   * Parses the stub text, then resolves the link type and the target issue; on any failure it logs
   * and returns, leaving the stub unchanged, so it still matches the stub query on a later pass.
   */
  private static void instantiateLinkEvent(final Entity stubLinkEvent) {
    final String[] temp = ((String) PrimitiveAssociationSemantics.get(stubLinkEvent, "temporary", String.class, null)).split(TEMPORARY_INFO_DELIMITER);
    // Exactly three parts are needed: link type name, direction key and target jiraId.
    if (temp.length != 3) {
      if (log.isErrorEnabled()) {
        log.error("Skipping link stub event " + DebugInfoMethods.toDebugString(stubLinkEvent) + " instantiation, could not parse temporary info: " + (String) PrimitiveAssociationSemantics.get(stubLinkEvent, "temporary", String.class, null));
      }
      return;
    }
    final Entity issueLinkPrototype = IssueLinkPrototypeImpl.find(temp[0]);
    if (EntityOperations.equals(issueLinkPrototype, null)) {
      if (log.isErrorEnabled()) {
        log.error("Skipping link stub event " + DebugInfoMethods.toDebugString(stubLinkEvent) + " instantiation, could not find issue link type: " + temp[0]);
      }
      return;
    }
    final String jiraIssueToId = temp[2];
    // Takes the first issue with a matching jiraId; if there are several, the others are ignored.
    final Entity to = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("jiraId", jiraIssueToId)));
    if (EntityOperations.equals(to, null)) {
      if (log.isErrorEnabled()) {
        log.error("Skipping link stub event " + DebugInfoMethods.toDebugString(stubLinkEvent) + " instantiation, could not find issue with jiraId: " + jiraIssueToId);
      }
      return;
    }
    final boolean outward = temp[1].equals(OUTWARD_LINK_KEY);
    // clear link stub info
    PrimitiveAssociationSemantics.set(stubLinkEvent, "temporary", null, String.class);
    // set memberName and event type
    PrimitiveAssociationSemantics.set(stubLinkEvent, "memberName", ((AbstractIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "AbstractIssueLinkPrototype")).getAssociationName(outward, issueLinkPrototype), String.class);
    // Changing the type from MODIFY_STUB, along with the new memberName, stops this event from
    // matching the stub query again.
    DirectedAssociationSemantics.setToOne(stubLinkEvent, "type", EventTypeImpl.MODIFY_LINK.get());
    // set link data and instantiated link of correct type
    ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(stubLinkEvent, "AbstractPersistentEvent")).setAddedLinks(QueryOperations.<Entity>singleton(to), stubLinkEvent);
    // For an outward link the event's own issue is the source; for an inward link the found issue
    // is the source and the event's issue is the target.
    if (outward) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).link(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(stubLinkEvent, "AbstractPersistentEvent")).getIssue(stubLinkEvent), to, issueLinkPrototype);
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).link(to, ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(stubLinkEvent, "AbstractPersistentEvent")).getIssue(stubLinkEvent), issueLinkPrototype);
    }
  }

  /**
   * Converts both lists to entities, drops entities present on both sides and hands the two
   * differences to the issue change handler.
   */
  private static void createLinkEvent(final Entity issue, final Entity author, final long timestamp, final String msgCode, @Nullable List<Object> oldData, @Nullable List<Object> newData, final _FunctionTypes._return_P1_E0<? extends Entity, ? super Object> converter) {
    final Iterable<Entity> removedEntities = ListSequence.fromList(oldData).select(new ISelector<Object, Entity>() {
      public Entity select(Object it) {
        return (Entity) converter.invoke(it);
      }
    });
    final Iterable<Entity> addedEntities = ListSequence.fromList(newData).select(new ISelector<Object, Entity>() {
      public Entity select(Object it) {
        return (Entity) converter.invoke(it);
      }
    });
    // Putting the entities into hash sets also drops duplicates within one side.
    final Set<Entity> removedSet = SetSequence.fromSetWithValues(new HashSet<Entity>(), removedEntities);
    final Set<Entity> addedSet = SetSequence.fromSetWithValues(new HashSet<Entity>(), addedEntities);
    // keep the original removed values so entities present on both sides drop out of both sets
    final Set<Entity> originalRemovedSet = new HashSet<Entity>(removedSet);
    // For old [A, B] and new [B, C], removed becomes {A} and added becomes {C}.
    SetSequence.fromSet(removedSet).removeSequence(SetSequence.fromSet(addedSet));
    SetSequence.fromSet(addedSet).removeSequence(SetSequence.fromSet(originalRemovedSet));

    ((AbstractChangeHandler) ServiceLocator.getBean("issueChangeHandler")).createLinkEvent(issue, author, msgCode, removedSet, addedSet, timestamp, null, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
  }

  /**
   * Looks first in the request data holder, then in the project's own fields, then through the
   * custom field prototypes. The result goes into the holder even when it is null, and a null
   * result then throws.
   */
  private static Entity findField(final Entity issue, final String fieldName) {
    final Entity project = AssociationSemantics.<Entity>getToOne(issue, "project");
    final IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    Entity field;
    if (dto != null && dto.hasProjectCustomField(project, fieldName)) {
      field = dto.getProjectCustomField(project, fieldName);
    } else {
      field = ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getProjectCustomField(fieldName, project);
      if (EntityOperations.equals(field, null)) {
        field = CustomFieldPrototypeImpl.findProjectCustomField(project, fieldName);
      }
      if (dto != null) {
        dto.setProjectCustomField(project, fieldName, field);
      }
    }
    if (EntityOperations.equals(field, null)) {
      throw new UnknownFieldException("IssueCustomField", fieldName);
    }
    return field;
  }

  /**
   * A null string gives null; any other string is parsed by the project custom field.
   */
  private static Object fromStringNullSafe(final Entity field, final String v) {
    return (v == null ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(v, field));
  }








}
