/*
 * Renders an attachment-rename event as a localized title plus an HTML body. body wraps an
 * attachment-event child template in a change-block span, passing it the event and an old-to-new
 * name fragment built by getNameChange. Each method builds its string through ContentBuilder,
 * which runs a closure against a TBuilderContext. The child template is keyed by the attachment,
 * so a re-render under the same parent reuses the existing component instead of creating a new
 * one.
 */
package jetbrains.youtrack.event.renderer;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachmentRenameEventRenderer extends TitleBodyEventRenderer {
  protected String body(final Event e) {
    // The event target must be an IssueAttachment; the cast entity becomes the child's call
    // parameter and part of its template name.
    final Entity attach = (Entity) DnqUtils.cast(e.getTarget(), "IssueAttachment");
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"change-block\">");
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("event", e);
        childTemplateParameters.put("name", getNameChange(e));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // With a parent component, the child name comes from the ref "aat" plus the attachment, so
        // the same attachment maps to the same component on every render and only its parameters
        // are refreshed. Without a parent, a detached component is built with no parent or name.
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("aat", new Object[]{attach});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("aat");
        childTemplateComponent.setCallParam(attach);
        // The child is registered under the parent only after its ref and call parameter are set,
        // so the parent holds the fully configured component before it is built.
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  protected String title(final Event e) {
    // The title is a fixed localized message and does not depend on the event.
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("AttachmentRenameEventRenderer.Attachment_name", new Object[0]);
  }

  /**
   * Builds the name fragment as the old property value, an arrow delimiter in its own span, then
   * the new value, each on its own indented line. Both values pass through HtmlStringUtil.html,
   * while the delimiter markup is appended as is.
   */
  private String getNameChange(final Event event) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(event.getOldPropertyValue()));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"value-delimiter\">");
        builderContext.append(TitleBodyEventRenderer.getArrowDelimeter());
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(event.getNewPropertyValue()));
        builderContext.appendNewLine();
      }
    }, false);
  }
}
