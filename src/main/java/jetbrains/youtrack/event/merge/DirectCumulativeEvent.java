/*
 * Folds a run of events about one member of one target entity into a single cumulative event. Each
 * add checks that the incoming event matches the member name, target and type gathered so far,
 * then merges it. Property changes keep the first old value and the latest new value. Link changes
 * union added and removed links and cancel entities present in both. Add/remove-issue events
 * cancel when an ADD is followed by a REMOVE. An event that fails a check is logged and skipped,
 * yet still becomes lastEvent, to which the project, issue, author and id getters delegate.
 */
package jetbrains.youtrack.event.merge;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.rollback.CategorizableEvent;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

public class DirectCumulativeEvent extends CategorizableEvent {

  protected static Log log = LogFactory.getLog(DirectCumulativeEvent.class);

  private String memberName;
  private Entity target;
  private Long timestamp;
  /**
   * Both link sets stay null until a link event is accumulated, and their nullness is how
   * assertNoLinkAccumulated tells that no link event was seen.
   */
  private Set<Entity> removedLinks = null;
  private Set<Entity> addedLinks = null;
  /**
   * The old value comes from the first event only and the new value from the latest; both null
   * means no property event was folded in.
   */
  private Comparable oldPropertyValue;
  private Comparable newPropertyValue;
  private Entity accumulatedEventType;
  /**
   * annihilated is what isEmpty reports. annihilatedAddRemove records an ADD followed by a REMOVE
   * and is copied into annihilated only for events without a member name.
   */
  private boolean annihilated = false;
  private boolean annihilatedAddRemove = false;
  // -1: not initialized yet, 0: events with different markers were mixed
  private byte marker = -1;
  /**
   * Most identity getters delegate to this, so they cannot answer until add has run at least once.
   */
  protected Event lastEvent;
  private String myCumulationId;

  public DirectCumulativeEvent(String cumulationId) {
    setCumulationId(cumulationId);
  }

  /**
   * E.g. markers 2 then 2 keep 2, while 2 then 3 set 0, and once 0 the value stays 0 whatever
   * comes next.
   */
  public void setMarker(Event e) {
    final byte newMarker = e.getMarker();
    if( marker != -1 && newMarker != marker ) {
      marker = 0;
    } else {
      marker = newMarker;
    }
  }

  private void setMemberName(Event e) {
    if (memberName == null) {
      memberName = e.getMemberName();
    } else if ( hasDifferentMemberName(e) ) {
      throw new IllegalStateException( "Events with different member names detected: " + DebugInfoMethods.toDebugString(e) );
    }
  }

  private boolean hasDifferentMemberName(Event e) {
    final String nextMemberName = e.getMemberName();

    // A change of member name is tolerated only between permittedGroup and permittedUser, in
    // either direction. E.g. permittedGroup followed by permittedUser yields false, while
    // permittedGroup followed by any other name yields true.
    return memberNameChanged(memberName, nextMemberName) &&
      ((!memberIsPermittedGroup(memberName, "permittedGroup") || !nextIsPermittedUser(nextMemberName, "permittedUser"))
       && (!memberIsPermittedUser(memberName, "permittedUser") || !nextIsPermittedGroup(nextMemberName, "permittedGroup")));
  }

  private void setTarget(Event e) {
    if (EntityOperations.equals(target, null)) {
      target = e.getTarget();
    } else if ( targetDiffers(target, e.getTarget()) ) {
      throw new IllegalStateException( "Events related to different entities detected: " + DebugInfoMethods.toDebugString(e) );
    }
  }


  public void add(Event e) {
    // Member name and target are checked first, so a mismatch there rejects the event before the
    // type or any values are touched.
    try {
      setMemberName(e);
      setTarget(e);
      setTimestamp(e);
      setType(e);
      setMarker(e);
      accumulate(e);
    } catch (IllegalStateException ise) {
      if (log.isErrorEnabled()) {
        log.error("Event cumulation skipping event " + DebugInfoMethods.toDebugString(e), ise);
      }
    }
    lastEvent = e;
  }

  private void accumulate(Event e) throws IllegalStateException {
    // A null member name marks an issue add or remove. Otherwise the first event's kind fixes
    // whether only property events or only link events may follow.
    if (e.getMemberName() == null) { //add/removeIssue event
      accumulateAddRemoveEvent();
    } else if (e.isPropertyChange()) {
      assertNoLinkAccumulated(e);
      accumulatePropEvent(e);
    } else {
      assertNoPropAccumulated(e);
      accumulateLinkEvent(e);
    }
  }

  private void accumulateAddRemoveEvent() {
    // Becomes empty only when an ADD was followed by a REMOVE in this cumulation.
    annihilated = annihilatedAddRemove;
  }

  private void assertNoLinkAccumulated(Event e) throws IllegalStateException {
    if (removedLinks == null && addedLinks == null) {
      return;
    }
    String accumulatedEvent = DebugInfoMethods.toSecureDebugString(this);
    String candidateEvent = DebugInfoMethods.toSecureDebugString(e);
    throw new IllegalStateException("Can not add prop event " + candidateEvent + " to link event" + accumulatedEvent);
  }

  private void accumulatePropEvent(Event e) throws IllegalStateException {
    setProperty(e);
    // E.g. a change from a to b followed by b back to a leaves old a and new a, so the event
    // counts as empty.
    annihilated = propertyValuesEqual(oldPropertyValue, newPropertyValue);
  }

  private void assertNoPropAccumulated(Event e) throws IllegalStateException {
    if (oldPropertyValue == null && newPropertyValue == null) {
      return;
    }
    String accumulatedEvent = DebugInfoMethods.toSecureDebugString(this);
    String candidateEvent = DebugInfoMethods.toSecureDebugString(e);
    throw new IllegalStateException("Can not add link event " + candidateEvent + " to cumualted prop event" + accumulatedEvent);
  }

  private void accumulateLinkEvent(Event e) throws IllegalStateException {
    if (removedLinks == null) {
      Iterable<Entity> newRemovedLinks = e.getRemovedLinks();
      // A Set from the event is stored without copying, so later additions and the cancelling
      // below change that same set.
      removedLinks = ((newRemovedLinks instanceof Set) ? (Set<Entity>) newRemovedLinks : SetSequence.fromSetWithValues(new LinkedHashSet<Entity>(), newRemovedLinks));
    } else {
      SetSequence.fromSet(removedLinks).addSequence(Sequence.fromIterable(e.getRemovedLinks()));
    }
    if (addedLinks == null) {
      Iterable<Entity> newAddedLinks = e.getAddedLinks();
      addedLinks = (newAddedLinks instanceof Set ? (Set<Entity>) newAddedLinks : SetSequence.fromSetWithValues(new LinkedHashSet<Entity>(), newAddedLinks));
    } else {
      SetSequence.fromSet(addedLinks).addSequence(Sequence.fromIterable(e.getAddedLinks()));
    }
    // E.g. one event adds link L and a later one removes L. L lands in both sets and is removed
    // from both, and with both sets empty the event is marked annihilated.
    annihilate(addedLinks, removedLinks);
    annihilated = QueryOperations.isEmpty(addedLinks) && QueryOperations.isEmpty(removedLinks);
  }

  @Nullable
  public Entity getProject() {
    return lastEvent.getProject();
  }

  @NotNull
  public byte getMarker() {
    // marker is assigned only through setMarker, so it stays -1 until an event gets past add's
    // earlier checks or setMarker is called directly.
    if( marker == -1 ) {
      throw new IllegalStateException( "Not initiated marker in cumulative event: " + DebugInfoMethods.toDebugString(this) );
    }

    return marker;
  }

  @NotNull
  public Entity getIssue() {
    return lastEvent.getIssue();
  }

  @Nullable
  public Entity getPrimaryEntity() {
    return lastEvent.getPrimaryEntity();
  }

  @Nullable
  public Entity getSecondaryEntity() {
    return lastEvent.getSecondaryEntity();
  }

  private void setTimestamp(Event e) {
    this.timestamp = e.getTimestamp();
  }

  private void setProperty(Event e) {
    // lastEvent is null only while the first event is being added, so the old value is taken just
    // once.
    if (lastEvent == null) {
      this.oldPropertyValue = e.getOldPropertyValue();
    }
    this.newPropertyValue = e.getNewPropertyValue();
  }

  private void setType(Event e) {
    Entity newType = e.getType();
    if (EntityOperations.equals(accumulatedEventType, null)) {
      accumulatedEventType = newType;
    } else {
      checkTypeCompatibility(accumulatedEventType, newType);
      // The type stays ADD after a REMOVE; the pair only flags add/remove cancellation.
      if (EntityOperations.equals(accumulatedEventType, EventTypeImpl.ADD.get()) && EntityOperations.equals(newType, EventTypeImpl.REMOVE.get())) {
        annihilatedAddRemove = true;
      }
    }
  }

  /**
   * Equal types pass unless they are ADD or REMOVE. Different types pass only as ADD followed by
   * REMOVE, so REMOVE followed by ADD throws.
   */
  private void checkTypeCompatibility(Entity oldType, Entity newType) {
    if (EntityOperations.equals(oldType, newType)) {
      if (EntityOperations.equals(oldType, EventTypeImpl.ADD.get()) || EntityOperations.equals(oldType, EventTypeImpl.REMOVE.get())) {
        throw new IllegalStateException("Can not cumulate two " + PrimitiveAssociationSemantics.get(oldType, "__ENUM_CONST_NAME__", String.class, null) + " events");
      }
    } else if (!EntityOperations.equals(oldType, EventTypeImpl.ADD.get()) || !EntityOperations.equals(newType, EventTypeImpl.REMOVE.get())) {
      throw new IllegalStateException("Can not cumulate " + PrimitiveAssociationSemantics.get(newType, "__ENUM_CONST_NAME__", String.class, null) + " event with " + PrimitiveAssociationSemantics.get(oldType, "__ENUM_CONST_NAME__", String.class, null) + " event");
    }
  }

  @Nullable
  public String getMemberName() {
    return this.memberName;
  }

  @NotNull
  public Iterable<Entity> getRemovedLinks() {
    return (removedLinks != null ? removedLinks : (Iterable<Entity>) EntityIterableBase.EMPTY);
  }

  @NotNull
  public Iterable<Entity> getAddedLinks() {
    return (addedLinks != null ? addedLinks : (Iterable<Entity>) EntityIterableBase.EMPTY);
  }

  @Nullable
  public Comparable getOldPropertyValue() {
    return this.oldPropertyValue;
  }

  @Nullable
  public Comparable getNewPropertyValue() {
    return this.newPropertyValue;
  }

  @NotNull
  public Entity getTarget() {
    return this.target;
  }

  @NotNull
  public boolean isPropertyChange() {
    // A property change is recognised by any non-null property value, not by the event type.
    return this.oldPropertyValue != null || this.newPropertyValue != null;
  }

  // todo: next methods do not properly cumulates values for multiple events
  @NotNull
  public Entity getAuthor() {
    return lastEvent.getAuthor();
  }

  @NotNull
  public Entity getType() {
    return this.accumulatedEventType;
  }

  @NotNull
  public Long getTimestamp() {
    return this.timestamp;
  }

  @NotNull
  public Long getId() {
    return lastEvent.getId();
  }

  public boolean isEmpty() {
    // True before any add and whenever the folded changes cancel out, as set by the accumulate
    // methods or setAsAnnihilated.
    return lastEvent == null || annihilated;
  }

  public void setAsAnnihilated() {
    annihilated = true;
  }

  public boolean equals(Object object) {
    if (object == null || !(object instanceof DirectCumulativeEvent)) {
      return false;
    }
    if (this == object) {
      return true;
    }
    DirectCumulativeEvent event = (DirectCumulativeEvent) object;

    if( memberNameMismatch(getMemberName(), event.getMemberName()) ) {
      return false;
    } else if (!EntityOperations.equals(getTarget(), event.getTarget())) {
      return false;
    } else if (DateTimeOperations.compare(getTimestamp(), CompareType.NE, event.getTimestamp(), DateTimeFieldType.millisOfSecond())) {
      return false;
    } else if (!sequencesEqual(getRemovedLinks(), event.getRemovedLinks())) {
      return false;
    } else if (!sequencesEqual(getAddedLinks(), event.getAddedLinks())) {
      return false;
    } else if ( oldValueDiffers(getOldPropertyValue(), event.getOldPropertyValue()) ) {
      return false;
    } else if (newValueDiffers(getNewPropertyValue(), event.getNewPropertyValue())) {
      return false;
    } else if (!EntityOperations.equals(getType(), event.getType())) {
      return false;
    } else if ( lastEventDiffers( lastEvent, event.lastEvent )) {
      return false;
    } else return getCumulationId().equals( event.getCumulationId() );
  }

  /**
   * Compares as sets, ignoring order and duplicates: sizes must match and every entity of the
   * first must be in the second.
   */
  private boolean sequencesEqual(final Iterable<Entity> seq1, final Iterable<Entity> seq2) {
    Set<Entity> s1 = SetSequence.fromSetWithValues(new HashSet<Entity>(), seq1);
    Set<Entity> s2 = SetSequence.fromSetWithValues(new HashSet<Entity>(), seq2);
    if (QueryOperations.getSize(s1) != QueryOperations.getSize(s2)) {
      return false;
    }
    for (Entity e : SetSequence.fromSet(s1)) {
      if (!QueryOperations.contains(s2, e)) return false;
    }
    return true;
  }

  public boolean isVisible() {
    return true;
  }

  @Nullable
  public Event getParent() {
    return lastEvent;
  }

  private void annihilate(Set<Entity> s1, Set<Entity> s2) {
    // If s1 is the larger set, the recursive call does the cancelling while looping over the
    // smaller one, and the loop that follows then finds no shared entity left.
    if (QueryOperations.getSize(s1) > QueryOperations.getSize(s2)) {
      annihilate(s2, s1);
    }
    Iterator<Entity> itr = SetSequence.fromSet(s1).iterator();
    while (itr.hasNext()) {
      Entity entity = itr.next();
      if (QueryOperations.contains(s2, entity)) {
        itr.remove();
        SetSequence.fromSet(s2).removeElement(entity);
      }
    }
  }

  public String getCumulationId() {
    return myCumulationId;
  }

  private void setCumulationId(String value) {
    myCumulationId = value;
  }

  /**
   * These helpers are null-safe comparisons in which two nulls are equal and a null against a
   * non-null value differs. Those named for change, mismatch or difference return inequality, and
   * the rest return equality.
   */
  private static boolean memberNameChanged( final Object first, final Object second )
  {
    return first != null ? !first.equals( second ) : first != second;
  }

  private static boolean memberIsPermittedGroup( final Object first, final Object second )
  {
    return first != null ? first.equals( second ) : first == second;
  }

  private static boolean nextIsPermittedUser( final Object first, final Object second )
  {
    return first != null ? first.equals( second ) : first == second;
  }

  private static boolean memberIsPermittedUser( final Object first, final Object second )
  {
    return first != null ? first.equals( second ) : first == second;
  }

  private static boolean nextIsPermittedGroup( final Object first, final Object second )
  {
    return first != null ? first.equals( second ) : first == second;
  }

  private static boolean targetDiffers( final Object first, final Object second )
  {
    return first != null ? !first.equals( second ) : first != second;
  }

  private static boolean propertyValuesEqual( final Object first, final Object second )
  {
    return first != null ? first.equals( second ) : first == second;
  }

  private static boolean memberNameMismatch( final Object first, final Object second )
  {
    return first != null ? !first.equals( second ) : first != second;
  }

  private static boolean oldValueDiffers( final Object first, final Object second )
  {
    return first != null ? !first.equals( second ) : first != second;
  }

  private static boolean newValueDiffers( final Object first, final Object second )
  {
    return first != null ? !first.equals( second ) : first != second;
  }

  private static boolean lastEventDiffers( final Object first, final Object second )
  {
    return first != null ? !first.equals( second ) : first != second;
  }
}
