/*
 * Stand-in for the maker's web framework (webr): names of element ids, inputs and child
 * components made from a base name and values: the bare name, or name_value1_value2...
 */
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public final class ParameterUtil {
  private static final TypeConvertManager CONVERTER = new TypeConvertManager();

  private ParameterUtil() {
  }

  public static String getParameterString(String name, Object... params) {
    if (params == null || params.length == 0) {
      return name;
    }
    StringBuilder sb = new StringBuilder(name);
    for (Object p : params) {
      sb.append('_').append(CONVERTER.toString(p));
    }
    return sb.toString();
  }

  /** The name of a posted input; the same as getParameterString. */
  public static String getParameterStringWithPost(String name, boolean post, Object... params) {
    return getParameterString(name, params);
  }

  public static String getParameterStringWithPostDirect(String name) {
    return name;
  }
}
