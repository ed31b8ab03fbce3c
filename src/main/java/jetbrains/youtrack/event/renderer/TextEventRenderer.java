/*
 * Renders a text property change as an inline HTML diff of the old and new strings, under a title
 * supplied by the caller. Nothing is rendered when the two values differ only in surrounding
 * whitespace.
 */
package jetbrains.youtrack.event.renderer;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.youtrack.api.events.Event;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class TextEventRenderer extends TitleBodyEventRenderer {

  private String title;

  public TextEventRenderer() {
  }

  public TextEventRenderer(String title) {
    setTitle(title);
  }

  protected String body(final Event e) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        // Both values are cast to String. Inserted, deleted and equal runs get the diff-ins,
        // diff-del and diff-eq classes. Each of the three trailing arguments is an empty string
        // produced by an empty builder callback.
        builderContext.append(DiffUtil.toHtmlDiff((String) e.getOldPropertyValue(), (String) e.getNewPropertyValue(), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext it) {
          }
        }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext it) {
          }
        }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext it) {
          }
        }, false)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  public boolean guard(Event e) {
    // trimToNull turns blank or whitespace-only text into null before the comparison. So "  abc "
    // against "abc", or "" against null, count as unchanged and no markup is produced.
    return super.guard(e) && nequals(StringUtils.trimToNull((String) e.getOldPropertyValue()), StringUtils.trimToNull((String) e.getNewPropertyValue()));
  }

  protected String title(Event e) {
    // An unset title renders as an empty string rather than null.
    return title == null ? "" : title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  private static boolean nequals(Object a, Object b) {
    // This is null-safe inequality: two nulls count as equal, while a null and a non-null value
    // differ.
    return a != null ? !a.equals(b) : a != b;
  }

}
