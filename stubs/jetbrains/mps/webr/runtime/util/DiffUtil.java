/*
 * Stand-in for the maker's web framework (webr): a word diff of two texts as HTML.
 */
package jetbrains.mps.webr.runtime.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webr.framework.function.HtmlStringUtil;

public final class DiffUtil {
  private static final Pattern TOKEN = Pattern.compile("\\s+|[\\p{L}\\p{N}_]+|.", Pattern.DOTALL);
  private static final long MAX_CELLS = 4_000_000L;

  private DiffUtil() {
  }

  /**
   * The new text with its changes marked, word by word: each run of inserted, deleted or unchanged
   * words becomes a span of class insClass, delClass or eqClass whose text starts with insMarker,
   * delMarker or eqMarker. Texts are HTML-escaped; line breaks become br elements. null counts as "".
   */
  public static String toHtmlDiff(String oldText, String newText, String insClass, String delClass, String eqClass, String insMarker, String delMarker, String eqMarker) {
    List<String> a = tokens(oldText);
    List<String> b = tokens(newText);
    int start = 0;
    while (start < a.size() && start < b.size() && a.get(start).equals(b.get(start))) {
      start++;
    }
    int endA = a.size();
    int endB = b.size();
    while (endA > start && endB > start && a.get(endA - 1).equals(b.get(endB - 1))) {
      endA--;
      endB--;
    }
    StringBuilder out = new StringBuilder();
    int[] run = {0}; // 0 none, 1 eq, 2 del, 3 ins
    StringBuilder text = new StringBuilder();
    String[] cls = {null, eqClass, delClass, insClass};
    String[] mark = {null, eqMarker, delMarker, insMarker};
    for (int i = 0; i < start; i++) {
      emit(out, text, run, 1, a.get(i), cls, mark);
    }
    int n = endA - start;
    int m = endB - start;
    if ((long) n * m > MAX_CELLS) {
      for (int i = start; i < endA; i++) emit(out, text, run, 2, a.get(i), cls, mark);
      for (int j = start; j < endB; j++) emit(out, text, run, 3, b.get(j), cls, mark);
    } else {
      int[][] lcs = new int[n + 1][m + 1];
      for (int i = n - 1; i >= 0; i--) {
        for (int j = m - 1; j >= 0; j--) {
          lcs[i][j] = a.get(start + i).equals(b.get(start + j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
        }
      }
      int i = 0;
      int j = 0;
      while (i < n || j < m) {
        if (i < n && j < m && a.get(start + i).equals(b.get(start + j))) {
          emit(out, text, run, 1, a.get(start + i), cls, mark);
          i++;
          j++;
        } else if (i < n && (j == m || lcs[i + 1][j] >= lcs[i][j + 1])) {
          emit(out, text, run, 2, a.get(start + i), cls, mark);
          i++;
        } else {
          emit(out, text, run, 3, b.get(start + j), cls, mark);
          j++;
        }
      }
    }
    for (int i = endA; i < a.size(); i++) {
      emit(out, text, run, 1, a.get(i), cls, mark);
    }
    flush(out, text, run, cls, mark);
    return out.toString();
  }

  private static void emit(StringBuilder out, StringBuilder text, int[] run, int kind, String token, String[] cls, String[] mark) {
    if (run[0] != kind) {
      flush(out, text, run, cls, mark);
      run[0] = kind;
    }
    text.append(token);
  }

  private static void flush(StringBuilder out, StringBuilder text, int[] run, String[] cls, String[] mark) {
    if (run[0] != 0 && text.length() > 0) {
      out.append("<span class=\"").append(HtmlStringUtil.html(cls[run[0]])).append("\">");
      out.append(mark[run[0]] == null ? "" : mark[run[0]]);
      out.append(HtmlStringUtil.html(text).replace("\r\n", "\n").replace("\n", "<br/>"));
      out.append("</span>");
    }
    text.setLength(0);
    run[0] = 0;
  }

  private static List<String> tokens(String s) {
    List<String> result = new ArrayList<>();
    if (s != null) {
      Matcher m = TOKEN.matcher(s);
      while (m.find()) {
        result.add(m.group());
      }
    }
    return result;
  }
}
