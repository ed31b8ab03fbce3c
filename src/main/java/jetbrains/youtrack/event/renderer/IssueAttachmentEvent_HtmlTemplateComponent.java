/*
 * Renders one issue-attachment event as an HTML block. onEnter resolves the event's target as an
 * IssueAttachment entity and picks a preview template for it. The before-render handler builds a
 * localized tooltip title, and renderTemplate writes the markup. When the attachment is not
 * removed, the markup embeds an attachment thumbnail child and a permitted-group icon child.
 * doBuildComponentTree registers those same two children without writing output. The fields
 * attach, title and previewTemplate carry state between these steps, so onEnter has to run before
 * the handler and the rendering, which both read attach.
 */
package jetbrains.youtrack.event.renderer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.smartui.panel.attachment.AttachmentThumbnail_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.FilePreviewFactory;
import jetbrains.charisma.smartui.panel.attachment.PermittedGroupIcon_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentEvent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The IssueAttachment entity that is the event's target; assigned in onEnter and read by the
   * title handler, the rendering and the tree building.
   */
  private Entity attach;
  /**
   * Tooltip text for the outer div, computed in the before-render handler and written HTML-escaped
   * by renderTemplate.
   */
  private String title;
  /**
   * Preview chosen for the attachment in onEnter; renderTemplate uses it for both link URLs and to
   * decide whether the zoom icon is drawn, and it is also handed to the thumbnail child.
   */
  private AttachmentPreviewTemplate previewTemplate;

  public IssueAttachmentEvent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentEvent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentEvent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentEvent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or explicit name, the component takes the template name
   * "IssueAttachmentEvent".
   */
  public IssueAttachmentEvent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentEvent", templateParameters);
  }

  public IssueAttachmentEvent_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentEvent");
  }

  /**
   * Installs a before-render handler that only fills title. It reads attach, so it depends on
   * onEnter having set that field.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        String fullName;
        // Falls back to the full name of the issue's reporter when the attachment has no author.
        // For example, an authorless attachment on an issue reported by user R is titled with R's
        // full name.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(attach, "author"), null)) {
          fullName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(attach, "author"), "fullName", String.class, null);
        } else {
          fullName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(attach, "issue"), "reporter"), "fullName", String.class, null);
        }
        // Secured attachments get a title naming who may see them instead of the creation date.
        if (((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attach, "IssueAttachment")).isSecured(attach)) {
          // Joins all permitted group names first, then all permitted users' full names, separated
          // by single spaces. For example, groups G1 and G2 plus user U give "G1 G2 U".
          String visibility = IterableUtils.join(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(attach, "permittedGroup")).<String>select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              // A group whose name property is null is shown under the localized name of the
              // all-users group.
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }
          }).concat(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(attach, "permittedUser")).<String>select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null);
            }
          })), " ");
          title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachmentEvent.Added_by_{0}_for_{1}", new Object[]{fullName, visibility});
        } else {
          // Non-secured attachments show their creation time, converted to the current user's
          // general-profile time zone and printed with the "humanDate" formatter in the
          // localizer's locale.
          title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachmentEvent.Added_by_{0}_{1}", new Object[]{fullName, DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(attach, "created", Integer.valueOf(0)), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())});

        }
      }
    };
  }

  protected void onEnter() {
    // The event parameter's target is cast to IssueAttachment, and the preview lookup is done once
    // here so renderTemplate and doBuildComponentTree share the same instance.
    attach = DnqUtils.<Entity>cast(((Event) getTemplateParameters().get("event")).getTarget(), "IssueAttachment");
    previewTemplate = FilePreviewFactory.getPreviewForFile(attach);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"attach ");
    // The img-attach class is added only when the file is an image and the attachment is not
    // removed.
    if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).isImage(attach) && !(Boolean) PrimitiveAssociationSemantics.get(attach, "removed", Boolean.class, null)) {
      builderContext.append("img-attach");
    }
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A removed attachment shows only the "name" template parameter inside the div, with no
    // thumbnail, links or size.
    if ((Boolean) PrimitiveAssociationSemantics.get(attach, "removed", Boolean.class, null)) {
      builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"));
    } else {
      // Thumbnail parameters: preview is disabled here, and hasPreview is copied from the preview
      // template so the child does not need to recompute it.
      Map<String, Object> childTemplateParameters = newParamsMap();
      childTemplateParameters.put("attachment", attach);
      childTemplateParameters.put("allowPreview", false);
      childTemplateParameters.put("previewTemplate", previewTemplate);
      childTemplateParameters.put("hasPreview", previewTemplate.hasPreview());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent at;
      if (currentTemplateComponent != null) {
        String childTemplateName = "at";
        // Reuses the child from the previous render under the name "at", replacing only its
        // parameters so its component state survives re-rendering.
        at = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (at == null) {
          at = new AttachmentThumbnail_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          at.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the thumbnail is built standalone and is never registered as
        // a child.
        at = new AttachmentThumbnail_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      at.setRefName("at");

      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        // Registering the child under its template name lets the next render find it again through
        // getOldChildTemplateComponent.
        currentTemplateComponent3.addChildTemplateComponent(at.getTemplateName(), at);
      }
      TemplateComponent.buildTemplateComponent(at, builderContext);
      builderContext.appendIndent();
      builderContext.append("<span class=\"attach-mask\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Zoom link: cn carries the ref path of the "zoom" action, p0 carries the attachment
      // converted to a string by the typeConvertManager bean, and the id is checked against the
      // labeled input name plus the entity.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("zoom"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(attach)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("zoom"), attach})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Only images get show-img-attach; the removed case never reaches this branch.
      if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).isImage(attach)) {
        builderContext.append("show-img-attach");
      }
      builderContext.append(" attach-zoom\"");
      builderContext.append(" href=\"");
      // The href comes from the current component's preview template, which is this component's
      // own previewTemplate field when it is the current one.
      builderContext.append(HtmlStringUtil.html(((IssueAttachmentEvent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).previewTemplate.getAttachmentUrl(attach)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The zoom icon appears only when the preview template reports a preview.
      if (((IssueAttachmentEvent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).previewTemplate.hasPreview()) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"attach-zoom-ico\"></span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"attach-info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Second link to the same URL, opening in a new window. Its cn points to the "attach"
      // action, and it wraps the permitted-group icon, the file name and the size.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attach"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(attach)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attach"), attach})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).isImage(attach)) {
        builderContext.append("show-img-attach");
      }
      builderContext.append(" attach-lnk\"");
      builderContext.append(" target=\"_blank\" href=\"");
      builderContext.append(HtmlStringUtil.html(((IssueAttachmentEvent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).previewTemplate.getAttachmentUrl(attach)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters1 = newParamsMap();
      childTemplateParameters1.put("attachment", attach);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent PermittedGroupIcon;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "PermittedGroupIcon";
        PermittedGroupIcon = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (PermittedGroupIcon == null) {
          PermittedGroupIcon = new PermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        } else {
          PermittedGroupIcon.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        PermittedGroupIcon = new PermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      // Same reuse-or-create-then-register sequence as the thumbnail, keyed by the name
      // "PermittedGroupIcon".
      PermittedGroupIcon.setRefName("PermittedGroupIcon");

      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(PermittedGroupIcon.getTemplateName(), PermittedGroupIcon);
      }
      TemplateComponent.buildTemplateComponent(PermittedGroupIcon, builderContext);
      builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"));
      builderContext.append("&nbsp;<span class=\"attach-size\">");
      // The "size" property is formatted into readable text by MaintenanceUtil before escaping.
      builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFileSize((Long) PrimitiveAssociationSemantics.get(attach, "size", Long.class, null))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer div in both the removed and the normal branch, undoing the indent increase
    // made after the opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without producing output. It creates or reuses the same two
   * children that renderTemplate embeds, and skips both for removed attachments to match the
   * rendering branch.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(Boolean) PrimitiveAssociationSemantics.get(attach, "removed", Boolean.class, null)) {
      Map<String, Object> childTemplateParameters = newParamsMap();
      childTemplateParameters.put("attachment", attach);
      childTemplateParameters.put("allowPreview", false);
      childTemplateParameters.put("previewTemplate", previewTemplate);
      childTemplateParameters.put("hasPreview", previewTemplate.hasPreview());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent at;
      if (currentTemplateComponent != null) {
        String childTemplateName = "at";
        at = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Existing children keep their identity and only receive fresh parameters, as in
        // renderTemplate.
        if (at != null) {
          at.setTemplateParameters(childTemplateParameters);
        } else {
          at = new AttachmentThumbnail_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration happens before recursing, so the child is already attached to this
        // component while its own tree is built.
        currentTemplateComponent.addChildTemplateComponent(at.getTemplateName(), at);
      } else {
        // With no current component, the parameters-only constructor gives the child its default
        // template name.
        at = new AttachmentThumbnail_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(at, builderContext);

      Map<String, Object> childTemplateParameters1 = newParamsMap();
      childTemplateParameters1.put("attachment", attach);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent PermittedGroupIcon;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "PermittedGroupIcon";
        PermittedGroupIcon = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (PermittedGroupIcon != null) {
          PermittedGroupIcon.setTemplateParameters(childTemplateParameters1);
        } else {
          PermittedGroupIcon = new PermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(PermittedGroupIcon.getTemplateName(), PermittedGroupIcon);
      } else {
        PermittedGroupIcon = new PermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters1);
      }
      // Recurses into the icon's own children after the thumbnail's, the same order in which
      // renderTemplate emits them.
      TemplateComponent.buildComponentTree(PermittedGroupIcon, builderContext);
    }
  }
}
