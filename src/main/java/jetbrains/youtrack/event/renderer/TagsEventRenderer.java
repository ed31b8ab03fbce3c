/*
 * Renders a tags change under a localized title by embedding the IssueTag template component once
 * per tag. Removed tags come first, each inside an "old" span, and added tags follow with no
 * wrapper. For each tag, the component is either reused from the builder's earlier children with
 * fresh parameters or created new. It is then attached to the current component and built straight
 * into the same TBuilderContext.
 */
package jetbrains.youtrack.event.renderer;

import java.util.Map;

import jetbrains.charisma.smartui.panel.tags.IssueTag_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import webr.framework.textBuilder.TBuilderContext;

public class TagsEventRenderer extends TitleBodyEventRenderer {

  public TagsEventRenderer() {
  }

  @Override
  protected String title(Event e) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TagsEventRenderer.Tags");
  }

  protected String body(final Event e) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        for (Entity removed : e.getRemovedLinks()) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"old\">");

          // The tag template receives the tag itself, plain set to true, the event's issue and an
          // explicit null folder.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("tag", DnqUtils.cast(removed, "IssueTag"));
          childTemplateParameters.put("plain", true);
          childTemplateParameters.put("issue", e.getIssue());
          childTemplateParameters.put("folder", null);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // Inside an enclosing template component, the child is looked up by a name derived from
          // "tag" and this entity. An existing child is reused with the new parameters instead of
          // being recreated. Outside any component, a detached component with no parent or name is
          // built.
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("tag", removed);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueTag_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssueTag_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The ref name and call parameter are set the same way whether the component was reused
          // or newly created.
          childTemplateComponent.setRefName("tag");
          childTemplateComponent.setCallParam(removed);
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // With no current component there is no parent to register with, so the detached
          // component is built on its own.
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The tag markup is written straight into the outer builder, so it lands between the
          // opening and closing span.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        for (Entity added : e.getAddedLinks()) {
          // Added tags go through the same steps without the "old" span, and only a newline
          // follows the built markup.
          builderContext.appendIndent();

          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("tag", DnqUtils.cast(added, "IssueTag"));
          childTemplateParameters.put("plain", true);
          childTemplateParameters.put("issue", e.getIssue());
          childTemplateParameters.put("folder", null);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("tag", added);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueTag_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssueTag_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("tag");
          childTemplateComponent.setCallParam(added);
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }

          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      }
    }, false);
  }
}
