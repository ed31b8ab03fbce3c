/*
 * Renders attachment add and remove events as a localized title plus an HTML body. body reads the
 * event type and the target attachment's name, then builds one of two layouts through
 * ContentBuilder. An added attachment is shown inside a change-block span, and a removed one
 * inside an extra indented "old" span. Both layouts pass the event and name to the same
 * attachment-event child template, keyed by the attachment with a different ref for each layout
 * ("aat" for add, "rat" for remove). Any other event type gives an empty body.
 */
package jetbrains.youtrack.event.renderer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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
import jetbrains.youtrack.api.events.EventTypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachmentsEventRenderer extends TitleBodyEventRenderer {
  protected String body(final Event e) {
    final Entity eventType = e.getType();
    // The target must be an IssueAttachment; it is both the template's call parameter and part of
    // the child template name.
    final Entity attach = (Entity) DnqUtils.cast(e.getTarget(), "IssueAttachment");
    // The name is read once with a null default, passed through HtmlStringUtil.html, and held in a
    // final local so that either closure can use it.
    final String name = HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(attach, "name", String.class, null));

    // Event types are compared with EntityOperations.equals against the ADD and REMOVE type
    // entities, and ADD is tested first.
    if (EntityOperations.equals(eventType, EventTypeImpl.ADD.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"change-block\">");
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("event", e);
          childTemplateParameters.put("name", name);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // A parent component allows reuse: the child is found by a name built from "aat" and the
          // attachment, and an existing child only gets the new parameters. Without a parent, a
          // detached component with a null parent and name is built instead.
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
          // The current component is read again before registering, and the child is added under
          // its own template name so later lookups by that name find it.
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }, false);
    } else if (EntityOperations.equals(eventType, EventTypeImpl.REMOVE.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"change-block\">");
          builderContext.appendNewLine();
          // Indentation is raised for the inner "old" span and lowered before the outer closing
          // tag, so each closing span lines up with its opening.
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"old\">");
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("event", e);
          childTemplateParameters.put("name", name);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The "rat" ref keeps the remove layout's component apart from the add layout's "aat"
            // component for the same attachment under one parent.
            String childTemplateName = ParameterUtil.getParameterString("rat", new Object[]{attach});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("rat");
          childTemplateComponent.setCallParam(attach);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }, false);
    }

    // Event types other than ADD and REMOVE produce an empty body rather than null.
    return "";
  }

  protected String title(final Event e) {
    // The title is a fixed localized message and does not depend on the event.
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("AttachmentsEventRenderer.Attachments", new Object[0]);
  }
}
