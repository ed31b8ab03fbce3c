/*
 * Describes a custom field change as an XML "customField" element. It holds the prototype's name,
 * the name of the prototype's type, and lists of removed and added values supplied by the caller.
 * Unlike the attachment change, the values are not read from the event here; the event only
 * supplies the inherited member name.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "customField"
)
@XmlType(
  name = "CustomFieldChange"
)
public class CustomFieldChange extends Change {
  @XmlAttribute(
    name = "prototype"
  )
  private String prototype;
  @XmlAttribute(
    name = "type"
  )
  private String type;
  /**
   * Untyped list, stored as the caller passed it, so the caller decides what kind of value objects
   * it holds.
   */
  @XmlElement(
    name = "removed"
  )
  private List removed;
  @XmlElement(
    name = "added"
  )
  private List added;

  public CustomFieldChange() {
  }

  public CustomFieldChange(jetbrains.youtrack.api.events.Event e, final Entity prototype, final List removed, final List added) {
    super(e);
    this.prototype = this.evalPrototype(e, prototype, removed, added);
    this.type = this.evalType(e, prototype, removed, added);
    this.removed = this.evalRemoved(e, prototype, removed, added);
    this.added = this.evalAdded(e, prototype, removed, added);
  }

  public String getPrototype() {
    return prototype;
  }

  public String getType() {
    return type;
  }

  public List getRemoved() {
    return removed;
  }

  public List getAdded() {
    return added;
  }

  private String evalPrototype(jetbrains.youtrack.api.events.Event e, final Entity prototype, final List removed, final List added) {
    // Reads the prototype entity's primitive "name" property as a String.
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  private String evalType(jetbrains.youtrack.api.events.Event e, final Entity prototype, final List removed, final List added) {
    // Resolves the prototype's persistent class, gets its field type entity and takes that type's
    // name. The prototype and its type are dereferenced directly, so both must be present.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName();
  }

  private List evalRemoved(jetbrains.youtrack.api.events.Event e, final Entity prototype, final List removed, final List added) {
    // Both lists are the caller's own references, so any later change the caller makes to them
    // shows in this object.
    return removed;
  }

  private List evalAdded(jetbrains.youtrack.api.events.Event e, final Entity prototype, final List removed, final List added) {
    return added;
  }
}
