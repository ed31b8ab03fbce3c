/*
 * Stand-in for the maker's web framework (webr): a value as the string a page carries.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public final class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  public static String toString(Object value) {
    return new TypeConvertManager().toString(value);
  }
}
