/*
 * Base XML "change" element that records, as a "member" attribute, the member name reported by the
 * event. XmlSeeAlso lists the subclasses so that JAXB knows their bindings when a Change-typed
 * field holds one of them.
 */
package jetbrains.youtrack.event.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "change"
)
@XmlType(
  name = "Change"
)
@XmlSeeAlso({AttachmentChange.class, CustomFieldChange.class, IssueLinkChange.class, LegacyChange.class, LinkChange.class, PermittedGroupChange.class, ProjectChange.class, PropertyChange.class, TagChange.class, SprintChange.class})
public class Change {
  @XmlAttribute(
    name = "member"
  )
  private String member;

  // No-argument constructor for JAXB; it leaves member null.
  public Change() {
  }

  public Change(jetbrains.youtrack.api.events.Event e) {
    this.member = this.evalMember(e);
  }

  public String getMember() {
    return member;
  }

  private String evalMember(jetbrains.youtrack.api.events.Event e) {
    return e.getMemberName();
  }
}
