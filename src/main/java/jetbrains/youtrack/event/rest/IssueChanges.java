/*
 * Packs an issue and its visible change history into the XML "changes" document. The issue is
 * rendered with a name predicate that returns true for any name. Each visible event merge from the
 * eventProvider bean becomes a MergeChanges holding its comment entities and compat-marshalled
 * fields. Merges that yield neither comments nor fields are dropped. The change list is copied
 * into an ArrayList in the constructor, so all bean lookups and marshalling happen then, not at
 * XML output time.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventProvider;
import jetbrains.charisma.rest.Issue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventMerge;

@XmlRootElement(
  name = "changes"
)
@XmlType(
  name = "IssueChanges"
)
public class IssueChanges {
  @XmlElement(
    name = "issue"
  )
  private Issue issue;
  @XmlElement(
    name = "change"
  )
  private List<MergeChanges> change;

  public IssueChanges() {
  }

  public IssueChanges(Entity source) {
    this.issue = evalIssue(source);
    this.change = ListSequence.fromListWithValues(new ArrayList<MergeChanges>(), evalChange(source));
  }

  public Issue getIssue() {
    return this.issue;
  }

  public List<MergeChanges> getChange() {
    return change;
  }

  private Issue evalIssue(Entity source) {
    return new Issue(source, false, false, new _FunctionTypes._return_P1_E0<Boolean, String>() {
      public Boolean invoke(String name) {
        return true;
      }
    });
  }

  private Iterable<MergeChanges> evalChange(Entity source) {
    // Merges keep the order that getVisibleRenderableEventMerges returns.
    return Sequence.fromIterable(((EventProvider) ServiceLocator.getBean("eventProvider")).getVisibleRenderableEventMerges(source)).select(new ISelector<EventMerge, MergeChanges>() {
      public MergeChanges select(EventMerge merge) {
        List<CompatibleField> fields = ListSequence.fromList(new ArrayList<CompatibleField>());
        for (jetbrains.youtrack.api.events.Event e : Sequence.fromIterable(merge.getVisibleEvents())) {
          // Each visible event goes through the "eventMarshaller" dispatch. Events whose category
          // has no registered marshaller come back null and are skipped.
          CompatibleField cf = ((EventMarshallerDispatch) ServiceLocator.getBean("eventMarshaller")).marshallCompat(e);
          if (cf != null) {
            ListSequence.fromList(fields).addElement(cf);
          }
        }
        // Comment events are matched by identity against the single "commentsCategory" bean, and
        // their targets are cast to IssueComment.
        final EventCategory commentCategory = (EventCategory) ServiceLocator.getBean("commentsCategory");
        List<Entity> comments = Sequence.<jetbrains.youtrack.api.events.Event>fromIterable(merge.getVisibleEvents(new _FunctionTypes._return_P1_E0<Boolean, jetbrains.youtrack.api.events.Event>() {
          public Boolean invoke(jetbrains.youtrack.api.events.Event it) {
            return it.getCategory() == commentCategory;
          }
        })).select(new ISelector<jetbrains.youtrack.api.events.Event, Entity>() {
          public Entity select(jetbrains.youtrack.api.events.Event it) {
            return DnqUtils.<Entity>cast(it.getTarget(), "IssueComment");
          }
        }).toListSequence();

        // An empty merge maps to null here, and the where filter that follows removes those nulls,
        // so every MergeChanges in the list carries at least one comment or field.
        if (QueryOperations.isEmpty(comments) && ListSequence.fromList(fields).isEmpty()) {
          return null;
        }
        return new MergeChanges(merge, comments, fields);
      }
    }).where(new IWhereFilter<MergeChanges>() {
      public boolean accept(MergeChanges it) {
        return it != null;
      }
    });
  }
}
