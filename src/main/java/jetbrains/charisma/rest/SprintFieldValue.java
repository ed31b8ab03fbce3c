package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One sprint of an issue in the old REST format: the sprint name, with its agile board.
 */
@XmlType(name = "SprintFieldValue")
public class SprintFieldValue {
  /**
   * The board name is the agile attribute and the sprint name is the element text.
   */
  @XmlAttribute(name = "agile")
  private String agile;
  @XmlValue
  private String value;

  public SprintFieldValue() {
  }

  public String getAgile() {
    return agile;
  }

  public String getValue() {
    return value;
  }
}
