/*
 * Stand-in for the maker's web framework (webr): a named value of a page address, as a string.
 */
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class QueryParameter {
  private final String name;
  private final String value;

  /** A null value leaves the parameter out of the address. */
  public QueryParameter(String name, Object value, TypeConvertManager converter) {
    this.name = name;
    this.value = value == null ? null : (converter != null ? converter : new TypeConvertManager()).toString(value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
