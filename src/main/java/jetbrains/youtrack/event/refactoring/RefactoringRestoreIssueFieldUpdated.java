/*
 * Recomputes the "updated" timestamp of every non-draft issue from its event history, but only
 * when the configuration parameter under KEY is enabled. apply walks the issues in batches of 100.
 * For each issue, restoreUpdatedFromHistory takes the first event of the reversed event sequence
 * that affectsIssueFieldUpdated accepts, and writes that event's timestamp into "updated" when the
 * two differ. Issues with no events, or with no qualifying event, are never changed; a warning is
 * logged only when their created and updated values differ.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings(value = {"CanBeFinal unchecked"})
public class RefactoringRestoreIssueFieldUpdated extends Refactoring {
  private static final String KEY = "jetbrains.youtrack.event.RefactoringRestoreIssueFieldUpdated";
  private static final String cLink = AbstractPersistentEventImpl.getTargetAssociationName("IssueComment");
  private static final String aLink = AbstractPersistentEventImpl.getTargetAssociationName("IssueAttachment");
  private static final String wLink = AbstractPersistentEventImpl.getTargetAssociationName("IssueWorkItem");
  // Events on these member names never count as changes to "updated", just like events whose links
  // point at a comment, attachment or work item target.
  private static Set<String> IGNORED_ISSUE_MEMBER_NAMES = SetSequence.fromSetAndArray(new HashSet<String>(), "voters", "votes", "tags");

  protected static Log log = LogFactory.getLog(RefactoringRestoreIssueFieldUpdated.class);

  // Only the exact string "true" enables the refactoring, so a missing parameter or any other
  // value leaves it off.
  public boolean shouldApply(final Entity metaData) {
    return "true".equals(ConfigurationParameter.getParameter(KEY));
  }

  public void apply(final Entity metaData) {
    RefactoringUtil.processInBatches("Verified timestamp \"updated\" in %d issue", IssueImpl.getNonDrafts(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity it) {
        restoreUpdatedFromHistory(DnqUtils.cast(it, "Issue"));
      }
    }, 100);
  }

  private void restoreUpdatedFromHistory(final Entity issue) {
    // The filter below clears this flag as soon as it sees any event, so afterwards it tells an
    // issue with no events from one whose events were all rejected.
    final Wrappers._boolean issueWithoutHistory = new Wrappers._boolean(true);
    long created = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
    long updated = (Long) PrimitiveAssociationSemantics.get(issue, "updated", null);

    // The events come reversed, so getFirst picks the last accepted event in history order, and
    // the filter stops being called once a match is found.
    Entity lastEventUpdatedIssue = QueryOperations.getFirst(Sequence.fromIterable(EventMethods.getAbstractPersistentEventsReversed(issue, null)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        issueWithoutHistory.value = false;
        return affectsIssueFieldUpdated(it);
      }
    }));

    if (issueWithoutHistory.value) {
      if (created != updated) {
        if (log.isWarnEnabled()) {
          log.warn("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no history, " + toWarnString(created, updated));
        }
      }
    } else if (EntityOperations.equals(lastEventUpdatedIssue, null)) {
      if (created != updated) {
        if (log.isWarnEnabled()) {
          log.warn("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no events affecting property \"updated\", " + toWarnString(created, updated));
        }
      }
    } else {
      // If the event timestamp is 1000 and updated is 1500, the debug message reports that the
      // later value is lost and updated becomes 1000. If the timestamp is 2000, updated is set to
      // 2000 with no log.
      long timestamp = (Long) PrimitiveAssociationSemantics.get(lastEventUpdatedIssue, "timestamp", null);
      if (timestamp != updated) {
        if ((timestamp < updated && log.isDebugEnabled())) {
          log.debug("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has last event affecting property \"updated\": " + DebugInfoMethods.toDebugString(lastEventUpdatedIssue) + ", " + "but issue was updated later " + toWarnString(created, updated) + ", " + "this information will be lost.");
        }
        PrimitiveAssociationSemantics.set(issue, "updated", timestamp);
      }
    }
  }

  private String toWarnString(long created, long updated) {
    return "{created: " + created + ", updated: " + updated + "}";
  }

  private boolean affectsIssueFieldUpdated(Entity event) {
    // An event without a memberName is always treated as touching the issue; a named member counts
    // only when none of the three target links is present and the name isn't ignored.
    String memberName = (String) PrimitiveAssociationSemantics.get(event, "memberName", String.class, null);
    if (memberName == null) {
      return true;
    } else {
      Set<String> links = SetSequence.fromSetWithValues(new HashSet<String>(), event.getLinkNames());
      return !(SetSequence.fromSet(links).contains(cLink)) && !(SetSequence.fromSet(links).contains(aLink)) && !(SetSequence.fromSet(links).contains(wLink)) && !(SetSequence.fromSet(IGNORED_ISSUE_MEMBER_NAMES).contains(memberName));
    }
  }
}
