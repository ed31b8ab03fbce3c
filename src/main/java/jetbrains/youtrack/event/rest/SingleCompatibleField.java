/*
 * Holds one named value for the compatible XML format as a "field" element with a single "value"
 * child. The constructor strips characters XML cannot hold from the value, and the empty
 * constructor serves the XML binder.
 */
package jetbrains.youtrack.event.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.RestUtil;

@XmlRootElement(name = "field")
@XmlType(name = "SingleCompatibleField")
public class SingleCompatibleField extends CompatibleField {
  @XmlElement(name = "value")
  private String value;

  public SingleCompatibleField() {
  }

  public SingleCompatibleField(String name, String value) {
    super(name);
    this.value = evalValue(name, value);
  }

  public String getValue() {
    return value;
  }

  private String evalValue(String name, String value) {
    return RestUtil.removeInvalidXmlChars(value);
  }

}
