/*
 * Extends DetailedEvent with the id of the event's issue and the short name of that issue's
 * project. Both are read through the Issue persistent class when the object is constructed.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "issueEvent"
)
@XmlType(
  name = "IssueEvent"
)
public class IssueEvent extends DetailedEvent {
  @XmlAttribute(
    name = "issueId"
  )
  private String issueId;
  @XmlAttribute(
    name = "projectKey"
  )
  private String projectKey;

  public IssueEvent() {
    super();
  }

  /**
   * The base fields are filled first through super. source.getIssue() must then resolve to an
   * Issue entity for both lookups.
   */
  public IssueEvent(jetbrains.youtrack.api.events.Event source) {
    super(source);
    this.issueId = this.evalIssueId(source);
    this.projectKey = this.evalProjectKey(source);
  }

  public String getIssueId() {
    return this.issueId;
  }

  public String getProjectKey() {
    return this.projectKey;
  }

  private String evalIssueId(jetbrains.youtrack.api.events.Event source) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(source.getIssue(), "Issue")).getId(source.getIssue());
  }

  /**
   * The project key is the "shortName" property of the issue's project.
   */
  private String evalProjectKey(jetbrains.youtrack.api.events.Event source) {
    return (String) PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(source.getIssue(), "Issue")).getProject(source.getIssue()), "shortName", String.class, null);
  }
}
