/*
 * Records a plain property change as an XML "property" element whose oldValue and newValue
 * attributes come from the event's old and new property values. The constructor computes both
 * values once. The no-argument constructor serves the XML binder.
 */
package jetbrains.youtrack.event.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.RestUtil;
import jetbrains.youtrack.api.events.Event;

@XmlRootElement(name = "property")
@XmlType(name = "PropertyChange")
public class PropertyChange extends Change {
  @XmlAttribute(name = "oldValue")
  private String oldValue;
  @XmlAttribute(name = "newValue")
  private String newValue;

  public PropertyChange() {
  }

  public PropertyChange(Event e) {
    super(e);
    oldValue = evalOldValue(e);
    newValue = evalNewValue(e);
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }

  private String evalOldValue(Event e) {
    // A null value stays null, so JAXB leaves the attribute out. Otherwise the toString text is
    // stripped of characters XML cannot hold; for example, an Integer 5 becomes "5".
    Comparable value = e.getOldPropertyValue();
    return (value == null) ? null : RestUtil.removeInvalidXmlChars(value.toString());
  }

  private String evalNewValue(Event e) {
    Comparable value = e.getNewPropertyValue();
    return (value == null) ? null : RestUtil.removeInvalidXmlChars(value.toString());
  }


}
