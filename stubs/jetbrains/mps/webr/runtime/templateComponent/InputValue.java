/*
 * Stand-in for the maker's web framework (webr): the value shown in an input.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class InputValue {
  private final Object value;

  public InputValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
