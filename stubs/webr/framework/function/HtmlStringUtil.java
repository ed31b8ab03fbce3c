/*
 * Stand-in for the maker's web framework (webr): HTML escaping for template output.
 */
package webr.framework.function;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

public final class HtmlStringUtil {
  private HtmlStringUtil() {
  }

  /** The text of o (null gives "") with &, <, >, " and ' escaped. */
  public static String html(Object o) {
    return BaseHtmlStringUtil.html(o == null ? null : String.valueOf(o));
  }
}
