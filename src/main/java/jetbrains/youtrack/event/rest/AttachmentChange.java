/*
 * Turns an attachment event into an XML "attachment" change with removed and added attachment
 * lists, each holding either the event's target or nothing, depending on the event type. The
 * constructor first fills the inherited member name, then both lists.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.IssueAttachments;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;

@XmlRootElement(
  name = "attachment"
)
@XmlType(
  name = "AttachmentChange"
)
public class AttachmentChange extends Change {
  @XmlElement(
    name = "removed"
  )
  private IssueAttachments removed;
  @XmlElement(
    name = "added"
  )
  private IssueAttachments added;

  public AttachmentChange() {
  }

  public AttachmentChange(jetbrains.youtrack.api.events.Event e) {
    super(e);
    this.removed = this.evalRemoved(e);
    this.added = this.evalAdded(e);
  }

  public IssueAttachments getRemoved() {
    return removed;
  }

  public IssueAttachments getAdded() {
    return added;
  }

  private IssueAttachments evalRemoved(jetbrains.youtrack.api.events.Event e) {
    // Only a REMOVE event puts its target, cast to IssueAttachment, into this list. Any other type
    // yields an empty IssueAttachment query, so the element is still built, just with no entries.
    return new IssueAttachments(EntityOperations.equals(e.getType(), EventTypeImpl.REMOVE.get()) ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueAttachment")) : QueryOperations.empty("IssueAttachment"));
  }

  private IssueAttachments evalAdded(jetbrains.youtrack.api.events.Event e) {
    // Mirrors evalRemoved for ADD: an ADD event gives added=[attachment] and removed=[], while a
    // REMOVE event gives the reverse.
    return new IssueAttachments(EntityOperations.equals(e.getType(), EventTypeImpl.ADD.get()) ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueAttachment")) : QueryOperations.empty("IssueAttachment"));
  }
}
