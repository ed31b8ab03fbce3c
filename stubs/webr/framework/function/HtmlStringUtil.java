/*
 * Stand-in for the maker's web framework (webr): HTML escaping for template output.
 */
package webr.framework.function;

public final class HtmlStringUtil {
  private HtmlStringUtil() {
  }

  /** The text of o (null gives "") with &, <, >, " and ' escaped. */
  public static String html(Object o) {
    if (o == null) {
      return "";
    }
    String s = String.valueOf(o);
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
