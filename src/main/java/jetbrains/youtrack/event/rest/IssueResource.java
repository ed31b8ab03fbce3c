/*
 * Serves two read-only endpoints under /issue, and each one first checks that the caller is logged
 * in and may read the issue. The changes endpoint only wraps the issue in IssueChanges. The
 * history endpoint walks the issue's persistent events from newest to oldest and undoes each one
 * on the issue entity through rollback. Whenever the author changes, or the time gap exceeds the
 * merge idle time, it emits a snapshot. All these edits live in the current transient session,
 * which is reverted in a finally block so that none of them outlive the request. getShouldInclude
 * turns the "with" query parameter into a per-field filter for the snapshots.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.Issue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.event.merge.EventMergeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.RollbackMethods;

@Path(value = "/issue")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class IssueResource implements Resource {
  public IssueResource() {
  }

  @GET
  @Path(value = "/{issue}/changes")
  public IssueChanges get_IssueChanges(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
    // Both security checks run before the issue is read or modified.
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return new IssueChanges(issue);
  }

  @GET
  @Path(value = "/{issue}/history")
  public List<Issue> get_IssueHistory(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "max") final Integer max, @QueryParam(value = "with") final Set<String> with) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // Entries are appended newest first, so the list ends up in reverse chronological order.
    final List<Issue> result = ListSequence.fromList(new LinkedList<Issue>());
    // Consecutive events by one author that lie closer together than this gap, in timestamp units,
    // share one snapshot.
    final long idle = EventMergeImpl.getTimeToWaitBeforeMerge();
    try {
      // Holds the issue state as it stood just after the event currently being visited.
      Entity issueAfterEvent = issue;
      Entity previousAuthor = null;
      // Starting at MAX_VALUE makes the gap test pass for the first event even when its author is
      // null, so the newest state opens the history.
      Long previousTimestamp = Long.MAX_VALUE;
      for (Entity ape : Sequence.fromIterable(EventMethods.getAbstractPersistentEventsReversed(issue, null))) {
        // previousTimestamp belongs to the newer event. For example, with idle 300 and the same
        // author at 1000 then 900, the gap is 100, so no new entry is made. A next event at 500
        // gives a gap of 400 and starts a new snapshot.
        if (notEqual(AssociationSemantics.getToOne(ape, "author"), previousAuthor) || previousTimestamp - (Long) PrimitiveAssociationSemantics.get(ape, "timestamp", null) > idle) {
          // Stamps the snapshot with this event's time and author on the in-session entity, and
          // the final revert undoes this write.
          PrimitiveAssociationSemantics.set(issueAfterEvent, "updated", (Long) PrimitiveAssociationSemantics.get(ape, "timestamp", null));
          DirectedAssociationSemantics.setToOne(issueAfterEvent, "updatedBy", AssociationSemantics.getToOne(ape, "author"));
          ListSequence.fromList(result).addElement(new Issue(issueAfterEvent, false, false, getShouldInclude(with)));
          // A null max means no limit. A max of 0 never matches either, because the size is at
          // least 1 after an add.
          if (max != null && result.size() == max) {
            break;
          }
        }
        // Rollback happens after the snapshot, so each snapshot shows the state after its event
        // and the next iteration sees the state before it.
        issueAfterEvent = rollback(issueAfterEvent, ape);
        previousAuthor = AssociationSemantics.getToOne(ape, "author");
        previousTimestamp = (Long) PrimitiveAssociationSemantics.get(ape, "timestamp", null);
      }
    } finally {
      // Discards every rollback and stamp written above, including when the loop throws.
      DnqUtils.getCurrentTransientSession().revert();
    }
    return result;
  }

  // Builds a field-name predicate for Issue. When with holds names, matching ignores case:
  // with={"Summary"} accepts "summary" and "SUMMARY". When with is empty, every field is accepted.
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> getShouldInclude(Set<String> with) {
    // The holder lets the anonymous predicate capture the set after it is replaced by its
    // lower-cased copy.
    Wrappers._T<Set<String>> withHolder = new Wrappers._T(with);
    _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField;
    if (SetSequence.fromSet(withHolder.value).isNotEmpty()) {
      withHolder.value = SetSequence.fromSetWithValues(new HashSet<String>(), SetSequence.fromSet(withHolder.value).select(new ISelector<String, String>() {
        public String select(String it) {
          return it.toLowerCase();
        }
      }));
      shouldIncludeField = new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String name) {
          return SetSequence.fromSet(withHolder.value).contains(name.toLowerCase());
        }
      };
    } else {
      shouldIncludeField = new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String fieldName) {
          return true;
        }
      };
    }
    return shouldIncludeField;
  }

  // Undoes one event on the in-session issue and returns the resulting issue. Property and link
  // edits are reverted through RollbackMethods. For an ADD or REMOVE of a comment or attachment,
  // the code flips its deleted or removed flag: ADD sets it to true, because before the add the
  // item did not exist, and REMOVE sets it to false. An event whose target is the issue itself
  // yields null. Other event types leave the issue unchanged.
  private Entity rollback(Entity issue, Entity ape) {
    final Entity type = AssociationSemantics.getToOne(ape, "type");
    if (EntityOperations.equals(type, EventTypeImpl.MODIFY_LINK.get()) || EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get())) {
      RollbackMethods.revert(ape);
    } else if (EntityOperations.equals(type, EventTypeImpl.ADD.get()) || EntityOperations.equals(type, EventTypeImpl.REMOVE.get())) {
      final Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getTarget(ape);
      if (DnqUtils._instanceOf(target, "Issue")) {
        issue = null;
      } else if (DnqUtils._instanceOf(target, "IssueComment")) {
        PrimitiveAssociationSemantics.set(DnqUtils.cast(target, "IssueComment"), "deleted", EntityOperations.equals(type, EventTypeImpl.ADD.get()), Boolean.class);
      } else if (DnqUtils._instanceOf(target, "IssueAttachment")) {
        PrimitiveAssociationSemantics.set(DnqUtils.cast(target, "IssueAttachment"), "removed", EntityOperations.equals(type, EventTypeImpl.ADD.get()), Boolean.class);
      }
    }
    return issue;
  }

  // Null-aware equality, where two nulls count as equal and a null never equals a non-null value.
  private static boolean notEqual(Object a, Object b) {
    return a != null ? !(a.equals(b)) : a != b;
  }
}
