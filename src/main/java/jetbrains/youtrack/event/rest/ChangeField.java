/*
 * Generic compatibility field that carries lists of old and new string values under a given name,
 * as built by ChangeUtil.add.
 */
package jetbrains.youtrack.event.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "ChangeField"
)
public class ChangeField extends CompatibleField {
  @XmlElement(
    name = "oldValue"
  )
  private List<String> oldValue;
  @XmlElement(
    name = "newValue"
  )
  private List<String> newValue;

  public ChangeField() {
  }

  public ChangeField(String name, Iterable<String> oldValues, Iterable<String> newValues) {
    super(name);
    // Each list starts as a new ArrayList that is filled from the matching iterable.
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<String>(), this.evalOldValue(name, oldValues, newValues));
    this.newValue = ListSequence.fromListWithValues(new ArrayList<String>(), this.evalNewValue(name, oldValues, newValues));
  }

  public List<String> getOldValue() {
    return oldValue;
  }

  public List<String> getNewValue() {
    return newValue;
  }

  /**
   * The eval methods only forward their matching argument, so the old values come out exactly as
   * passed.
   */
  private Iterable<String> evalOldValue(String name, Iterable<String> oldValues, Iterable<String> newValues) {
    return oldValues;
  }

  private Iterable<String> evalNewValue(String name, Iterable<String> oldValues, Iterable<String> newValues) {
    return newValues;
  }
}
