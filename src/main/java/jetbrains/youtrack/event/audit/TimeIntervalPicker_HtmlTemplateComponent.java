/*
 * Holds a time interval as two millisecond values, `from` and `till`, and renders it as two text
 * inputs with a button. `initTemplateProperties` starts the interval one day before the current
 * time and ends it at the current time. Callers can replace either bound through the fluent
 * `append$` methods or the static setters. Pressing enter in an input parses its text with
 * `stringToTime` into the matching field and answers with an info or error message. The button
 * flips `instantMode` and refreshes the component, so both inputs show either raw milliseconds or
 * text built from the `"formatter"` template parameter in the current user's time zone.
 */
package jetbrains.youtrack.event.audit;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeIntervalPicker_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Start of the interval, in milliseconds since the epoch. The `fromTime` input shows it and the
   * `fromTime` enter handler replaces it.
   */
  private Long from;
  /**
   * End of the interval, in milliseconds since the epoch. The `tillTime` input shows it and the
   * `tillTime` enter handler replaces it.
   */
  private Long till;
  // when set, times are shown and parsed as raw milliseconds instead of formatted dates
  private boolean instantMode;
  
  public TimeIntervalPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((jetbrains.mps.webr.runtime.templateComponent.TemplateActionController)null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public TimeIntervalPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((jetbrains.mps.webr.runtime.templateComponent.TemplateActionController)null, parentTemplateComponent, templateName);
  }
  
  public TimeIntervalPicker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (jetbrains.mps.webr.runtime.templateComponent.TemplateComponent)null, templateName, templateParameters);
  }
  
  public TimeIntervalPicker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public TimeIntervalPicker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TimeIntervalPicker", templateParameters);
  }
  
  public TimeIntervalPicker_HtmlTemplateComponent() {
    super(null, null, "TimeIntervalPicker");
  }
  
  /**
   * Registers three handlers, each keyed by a widget's event name: enter on each of the two
   * inputs, and click on the button.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("fromTime").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // Reads the text posted for the from input and parses it in the current mode. If
          // `stringToTime` throws, the assignment never runs, so `from` keeps its previous value.
          TimeIntervalPicker_HtmlTemplateComponent.this.from = TimeIntervalPicker_HtmlTemplateComponent.this.stringToTime((String) ControllerOperations.getLabeledInputValue(TimeIntervalPicker_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("fromTime")).getWidgetId(), String.class));
          // Echoes the stored value back through `timeToString`, so the user sees how the text was
          // read. In instant mode, typing `1000` shows `FROM: 1000`.
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TimeIntervalPicker_HtmlTemplateComponent.this, "FROM: " + TimeIntervalPicker_HtmlTemplateComponent.this.timeToString(TimeIntervalPicker_HtmlTemplateComponent.this.from)));
        } catch (Exception e) {
          // Any parse failure, such as a `NumberFormatException` for `"abc"` in instant mode,
          // becomes an error message holding the exception's message.
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(TimeIntervalPicker_HtmlTemplateComponent.this, e.getMessage()));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("tillTime").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // Same flow as the from handler, but it writes `till`. A failed parse leaves `till`
          // unchanged.
          TimeIntervalPicker_HtmlTemplateComponent.this.till = TimeIntervalPicker_HtmlTemplateComponent.this.stringToTime((String) ControllerOperations.getLabeledInputValue(TimeIntervalPicker_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("tillTime")).getWidgetId(), String.class));
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TimeIntervalPicker_HtmlTemplateComponent.this, "TILL: " + TimeIntervalPicker_HtmlTemplateComponent.this.timeToString(TimeIntervalPicker_HtmlTemplateComponent.this.till)));
        } catch (Exception e) {
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(TimeIntervalPicker_HtmlTemplateComponent.this, e.getMessage()));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("switch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only the presentation changes. `from` and `till` keep their millisecond values across
        // the toggle.
        TimeIntervalPicker_HtmlTemplateComponent.this.instantMode = !(TimeIntervalPicker_HtmlTemplateComponent.this.instantMode);
        // Re-renders the element registered in `renderTemplate`, so both inputs are redrawn in the
        // new mode.
        Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeIntervalPicker_HtmlTemplateComponent.this));
      }
    }));
  }
  
  protected void initTemplateProperties() {
    // The default interval covers the last day. `from` and `till` each call `currentTimeMillis`
    // separately, so the two reads can differ by a few milliseconds.
    this.from = DateTimeArithmetics.minus(System.currentTimeMillis(), Period.days(1));
    this.till = System.currentTimeMillis();
    this.instantMode = false;
  }
  
  /**
   * Overrides the start bound and returns `this`, so calls can be chained with `append$Till`.
   */
  public TimeIntervalPicker_HtmlTemplateComponent append$From(Long from) {
    this.from = from;
    return this;
  }
  
  public TimeIntervalPicker_HtmlTemplateComponent append$Till(Long till) {
    this.till = till;
    return this;
  }
  
  /**
   * The element id comes from the `"id"` parameter, or else from the labeled name of `timePicker`.
   * It is registered as the refresh target, so the switch handler's refresh redraws this `div`.
   * When `tryRenderHidden` reports that it handled rendering, nothing else is emitted.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timePicker"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timePicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timePicker"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromTime"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromTime"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromTime"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value attribute is `from`, formatted by the current component's `timeToString`, so it
    // follows `instantMode`. It is registered as the input's value and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((TimeIntervalPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).timeToString(this.from)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromTime"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A plain colon separates the from and till inputs.
    builderContext.append(":");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tillTime"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tillTime"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tillTime"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Same as the from input, but for `till` and the `tillTime` widget.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((TimeIntervalPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).timeToString(this.till)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tillTime"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Its `cn` ref path ties this button to the `"switch"` click handler registered in
    // `initEventHandlers`.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("switch"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("switch"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("switch format");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * Instant mode prints the decimal millisecond count, so `86400000` becomes `"86400000"`.
   * Otherwise it formats with the `"formatter"` template parameter, in the current user's time
   * zone and the English locale.
   */
  private String timeToString(Long time) {
    return instantMode ? "" + time : Utils.timeToString(time, (DateTimeFormatter) this.getTemplateParameters().get("formatter"));
  }
  
  /**
   * Instant mode accepts only a decimal long, so "1.5" or "" throws NumberFormatException;
   * formatted mode throws if the text does not match the formatter. The event handlers catch both.
   * Formatted text is read in the current user's time zone, the zone timeToString shows it in.
   */
  private Long stringToTime(String time) {
    // The parsed `DateTime` is converted back to a `Long` millisecond value, the same unit the
    // fields hold.
    return instantMode ? Long.valueOf(time) : DateTimeOperations.convert(((DateTimeFormatter) this.getTemplateParameters().get("formatter")).withZone(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()).parseDateTime(time));
  }
  
  /**
   * Returns `null` for a `null` instance instead of throwing.
   */
  public static Long get$From(TimeIntervalPicker_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.from;
    }
    return null;
  }
  
  /**
   * Stores the value and returns it. For a `null` instance nothing is stored and `null` is
   * returned.
   */
  public static Long set$From(TimeIntervalPicker_HtmlTemplateComponent instance, Long value) {
    if (instance != null) {
      instance.from = value;
      return value;
    }
    return null;
  }
  
  /**
   * Returns `null` for a `null` instance instead of throwing.
   */
  public static Long get$Till(TimeIntervalPicker_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.till;
    }
    return null;
  }
  
  /**
   * Stores the value and returns it. For a `null` instance nothing is stored and `null` is
   * returned.
   */
  public static Long set$Till(TimeIntervalPicker_HtmlTemplateComponent instance, Long value) {
    if (instance != null) {
      instance.till = value;
      return value;
    }
    return null;
  }
}
