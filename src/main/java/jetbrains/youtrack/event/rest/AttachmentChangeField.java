/*
 * Builds the compatibility form of an attachment event: a field named "attachments" whose oldValue
 * holds a removed attachment and whose newValue holds an added one. It uses the same type test as
 * AttachmentChange, only under old/new value element names.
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
  name = "field"
)
@XmlType(
  name = "AttachmentChangeField"
)
public class AttachmentChangeField extends CompatibleField {
  @XmlElement(
    name = "oldValue"
  )
  private IssueAttachments oldValue;
  @XmlElement(
    name = "newValue"
  )
  private IssueAttachments newValue;

  public AttachmentChangeField() {
  }

  public AttachmentChangeField(jetbrains.youtrack.api.events.Event e) {
    // The field name is fixed, so every instance carries name="attachments" whatever the event.
    super("attachments");
    this.oldValue = this.evalOldValue(e);
    this.newValue = this.evalNewValue(e);
  }

  public IssueAttachments getOldValue() {
    return oldValue;
  }

  public IssueAttachments getNewValue() {
    return newValue;
  }

  private IssueAttachments evalOldValue(jetbrains.youtrack.api.events.Event e) {
    // A REMOVE event puts its target into oldValue, since that attachment existed before the
    // change; every other type gives an empty list.
    return new IssueAttachments(EntityOperations.equals(e.getType(), EventTypeImpl.REMOVE.get()) ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueAttachment")) : QueryOperations.empty("IssueAttachment"));
  }

  private IssueAttachments evalNewValue(jetbrains.youtrack.api.events.Event e) {
    // An ADD event puts its target into newValue, so an addition reads as old=[] and
    // new=[attachment], and a removal reads as old=[attachment] and new=[].
    return new IssueAttachments(EntityOperations.equals(e.getType(), EventTypeImpl.ADD.get()) ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueAttachment")) : QueryOperations.empty("IssueAttachment"));
  }
}
