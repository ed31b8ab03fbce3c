/*
 * Carries a sprint change for the compatible XML format as a "field" element with repeated
 * oldValue and newValue children built from caller-supplied SprintFieldValue lists. Each list
 * passes through a helper that returns its matching argument and is then stored via ListSequence
 * in a new ArrayList.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.SprintFieldValue;
import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "field")
@XmlType(name = "SprintChangeField")
public class SprintChangeField extends CompatibleField {
  @XmlElement(name = "oldValue")
  private List<SprintFieldValue> oldValue;
  @XmlElement(name = "newValue")
  private List<SprintFieldValue> newValue;

  public SprintChangeField() {
  }

  public SprintChangeField(final List<SprintFieldValue> oldValue, final List<SprintFieldValue> newValue) {
    // The field name is fixed to "sprint", unlike ChangeField, which takes the event's member
    // name.
    super("sprint");
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<SprintFieldValue>(), evalOldValue(oldValue, newValue));
    this.newValue = ListSequence.fromListWithValues(new ArrayList<SprintFieldValue>(), evalNewValue(oldValue, newValue));
  }

  public List<SprintFieldValue> getOldValue() {
    return oldValue;
  }


  public List<SprintFieldValue> getNewValue() {
    return newValue;
  }


  /**
   * Returns its first argument; evalNewValue returns its second, so the constructor's argument
   * order decides which list is old and which is new.
   */
  private List<SprintFieldValue> evalOldValue(final List<SprintFieldValue> oldValue, final List<SprintFieldValue> newValue) {
    return oldValue;
  }


  private List<SprintFieldValue> evalNewValue(final List<SprintFieldValue> oldValue, final List<SprintFieldValue> newValue) {
    return newValue;
  }

}
