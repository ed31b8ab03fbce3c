package jetbrains.charisma.rest;

/**
 * Helpers for the REST layer's XML/JSON output.
 */
public class RestUtil {
  private RestUtil() {
  }

  /**
   * Drops the characters that XML 1.0 does not allow (control characters other than tab, newline
   * and carriage return, lone surrogates, U+FFFE and U+FFFF). Null stays null.
   */
  public static String removeInvalidXmlChars(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      int c = text.codePointAt(i);
      boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
      if (valid) {
        result.appendCodePoint(c);
      }
      // A supplementary character takes two chars, so the index advances by 2.
      i += Character.charCount(c);
    }
    return result.toString();
  }
}
