package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue link in the old REST format: the linked issue's readable id, with the link type's name
 * and the role of the linked issue, copied when it is built.
 */
@XmlType(name = "LinkFieldValue")
public class LinkFieldValue {
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "role")
  private String role;
  @XmlValue
  private String value;

  public LinkFieldValue() {
  }

  public LinkFieldValue(Link link) {
    Entity prototype = link.getPrototype();
    // A link without a prototype has a null type, which is left out.
    type = prototype == null ? null : (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    role = link.getRole();
    Entity target = link.getTarget();
    // The value is the readable id of the link's target, the issue at the other end.
    value = ((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).getId(target);
  }

  public String getType() {
    return type;
  }

  public String getRole() {
    return role;
  }

  public String getValue() {
    return value;
  }
}
