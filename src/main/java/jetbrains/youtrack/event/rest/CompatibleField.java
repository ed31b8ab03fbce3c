/*
 * Base XML "field" element for the compatibility format, holding a single name attribute.
 * XmlSeeAlso registers its subclasses with JAXB.
 */
package jetbrains.youtrack.event.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "CompatibleField"
)
@XmlSeeAlso({AttachmentChangeField.class, ChangeField.class, LinkChangeField.class, SprintChangeField.class, SingleCompatibleField.class})
public class CompatibleField {
  @XmlAttribute(
    name = "name"
  )
  private String name;

  // Needed by JAXB; it leaves name null.
  public CompatibleField() {
  }

  public CompatibleField(String name) {
    this.name = this.evalName(name);
  }

  public String getName() {
    return name;
  }

  private String evalName(String name) {
    return name;
  }
}
