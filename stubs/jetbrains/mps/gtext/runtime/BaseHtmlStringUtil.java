/*
 * Stand-in for the language workbench's text-generation runtime: escaping text for HTML.
 */
package jetbrains.mps.gtext.runtime;

public class BaseHtmlStringUtil {

  /** The text with &, <, >, " and ' escaped as entities; null gives "". */
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
}
