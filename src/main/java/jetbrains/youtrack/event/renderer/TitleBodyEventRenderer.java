/*
 * Provides the shared frame for renderers that show a title and a body. Subclasses supply the
 * title and body markup. render wraps them in change-title and change-block divs when guard
 * passes. appendBuilder builds escaped value spans, separated by commas for multi-value fields or
 * by an arrow for old and new pairs.
 */
package jetbrains.youtrack.event.renderer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TitleBodyEventRenderer extends CategorizedEventRenderer {
  public static final String ADDED = "added-value";
  public static final String REMOVED = "removed-value";
  public static final String UNCHANGED = "unchaged-value";
  public static final String DELIMITER = "value-delimiter";
  public static final String EMPTY = "";
  protected static final String NULL_VALUE_STUB = "#0";

  public TitleBodyEventRenderer() {
  }

  @Override
  public String render(final Event e) {
    // A failing guard returns an empty string. The title and body are appended as they are, so
    // subclasses must return markup that is already HTML.
    return guard(e) ?
        ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"change-title\">");
            builderContext.append(title(e));
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"change-block\">");
            builderContext.append(body(e));
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }, false) :
        "";
  }

  protected abstract String title(Event e);

  protected abstract String body(Event e);

  /**
   * Callers pass the returned false back in as first, so only the first call sees first=true. For
   * a multi-value field, later entries get a ", " prefix, as in "A, B". For a single value, the
   * arrow delimiter span follows the first entry only, giving old → new. The lost-change text is
   * styled lightText whatever cssClass says, and every presentation is HTML-escaped.
   */
  protected static boolean appendBuilder(StringBuilder sb, String cssClass, String presentation, boolean first, boolean isMultiValue) {
    if (!first && isMultiValue) {
      sb.append(", ");
    }
    String style = equal(presentation, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Events.lost_change")) ? "lightText" : cssClass;
    sb.append("<span class=\"").append(style).append("\">").append(BaseHtmlStringUtil.html(presentation)).append("</span>");
    if (first && !isMultiValue) {
      sb.append("<span class=\"").append(DELIMITER).append("\">").append(getArrowDelimeter()).append("</span>");
    }
    return false;
  }

  /**
   * Reads rtlEnabled from the applicationMetaData bean and returns the leftward arrow entity when
   * it is true, otherwise the rightward one.
   */
  public static String getArrowDelimeter() {
    // right-to-left layouts point the arrow the other way
    return (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData"), "rtlEnabled", Boolean.class, null) ? "&larr;" : "&rarr;";
  }

  private static boolean equal(Object a, Object b) {
    // This is null-safe equality, used to spot the lost-change text: two nulls count as equal.
    return a != null ? a.equals(b) : a == b;
  }
}
