/*
 * Renders the entities in the `"events"` template parameter as a two-column table inside a
 * refreshable `div`. Each event produces a pair of rows. The first row holds the event's debug
 * string, with a red background when it is marked corrupted, and its timestamp in UTC. The second
 * row lists one `div` per delta description next to an empty cell. The `odd` field carries the
 * row-striping state across every row written.
 */
package jetbrains.youtrack.event.audit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VerboseEventList_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Flipped before each row is written. Starting from `false`, the first row of every event gets
   * class `odd` and the second does not, because each event flips it exactly twice. After a full
   * render it is `false` again.
   */
  private boolean odd;
  /**
   * Set through `append$EditMode` or the static setter and read back through `get$EditMode`.
   */
  private boolean editMode;
  
  public VerboseEventList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((jetbrains.mps.webr.runtime.templateComponent.TemplateActionController)null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public VerboseEventList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((jetbrains.mps.webr.runtime.templateComponent.TemplateActionController)null, parentTemplateComponent, templateName);
  }
  
  public VerboseEventList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (jetbrains.mps.webr.runtime.templateComponent.TemplateComponent)null, templateName, templateParameters);
  }
  
  public VerboseEventList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public VerboseEventList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VerboseEventList", templateParameters);
  }
  
  public VerboseEventList_HtmlTemplateComponent() {
    super(null, null, "VerboseEventList");
  }
  
  protected void initTemplateProperties() {
    this.odd = false;
    this.editMode = false;
  }
  
  public VerboseEventList_HtmlTemplateComponent append$EditMode(boolean editMode) {
    this.editMode = editMode;
    return this;
  }
  
  /**
   * The element id comes from the `"id"` parameter, or else from the labeled name of `events`. It
   * is registered as the refresh target before the hidden-render check can return early.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("events"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("events"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("events"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    builderContext.append("Events");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The timestamp column is always printed in UTC, not in the user's time zone, so the header
    // says so.
    builderContext.append("<th style=\"text-align: right\">");
    builderContext.append("Time in UTC");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // The `"events"` parameter must be an `Iterable`; the element type `Entity` is not checked by
    // the cast. An empty iterable leaves only the header row.
    for (Entity event : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("events")) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      // alternate row striping
      if ((odd = !(odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      // The stored `corrupted` flag is unboxed to pick the highlight. Only this description cell
      // turns red, not the time cell.
      if ((Boolean) PrimitiveAssociationSemantics.get(event, "corrupted", Boolean.class, null)) {
        builderContext.append(" style=\"background-color: red!important\"");
      }
      builderContext.append(">");
      // The debug string is HTML-escaped, so markup in event data is shown as text.
      builderContext.append(HtmlStringUtil.html(DebugInfoMethods.toDebugString(event)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" style=\"text-align: right\"");
      builderContext.append(">");
      // Reads the `timestamp` property as milliseconds and converts it to UTC. It is then printed
      // with the `humanDateTimeWithSeconds` format in the English locale.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(event, "timestamp", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTimeWithSeconds"), Locale.ENGLISH)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Second row of the pair. Flipping `odd` again means this row gets no `odd` class whenever
      // the first row did.
      builderContext.append("<tr");
      if ((odd = !(odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // One `div` per delta description. An event without deltas yields an empty cell.
      for (String delta : EventMethods.getDeltaDescriptions(event)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(delta));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The empty cell keeps the delta row at two columns, matching the header.
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * Returns `false` for a `null` instance instead of throwing.
   */
  public static boolean get$EditMode(VerboseEventList_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.editMode;
    }
    return false;
  }
  
  /**
   * Stores the value and returns it. For a `null` instance nothing is stored and `false` is
   * returned.
   */
  public static boolean set$EditMode(VerboseEventList_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.editMode = value;
      return value;
    }
    return false;
  }
}
