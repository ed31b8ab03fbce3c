/*
 * Stand-in for the maker's web framework (webr): the id part of a page address and the action
 * parameter it fills.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
  private final String name;
  private final String value;

  public IdParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
