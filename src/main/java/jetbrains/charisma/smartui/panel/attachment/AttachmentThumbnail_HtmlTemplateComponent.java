/*
 * Renders an attachment thumbnail as either an img pointing at the preview URL or a span holding
 * the file's extension. The preview template comes from the parameters or, when that is absent,
 * from FilePreviewFactory. Its hasPreview decides which branch is written.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Map;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The thumbnail of an attachment (parameter "attachment"; "previewTemplate" gives its URL): the
 * image itself, scaled by CSS, for images; a file icon with the file's extension otherwise.
 * Parameters "allowPreview" and "hasPreview" are accepted and not used.
 */
public class AttachmentThumbnail_HtmlTemplateComponent extends TemplateComponent {
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentThumbnail", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Entity attachment = (Entity) templateParameters.get("attachment");
    AttachmentPreviewTemplate preview = (AttachmentPreviewTemplate) templateParameters.get("previewTemplate");
    if (preview == null) {
      preview = FilePreviewFactory.getPreviewForFile(attachment);
    }
    // An unset name reads as an empty string, so the lastIndexOf below always has a string to
    // search.
    String name = (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, "");
    builderContext.appendIndent();
    if (preview.hasPreview()) {
      // The attachment name doubles as the image's alt text.
      builderContext.append("<img class=\"attach-thumb\" src=\"" + HtmlStringUtil.html(preview.getAttachmentUrl(attachment)) + "\" alt=\"" + HtmlStringUtil.html(name) + "\"/>");
    } else {
      // The extension is the text after the last dot: "report.tar.gz" gives "gz". A name without a
      // dot gives an empty icon, and so does "notes.", since nothing follows its dot.
      int dot = name.lastIndexOf('.');
      builderContext.append("<span class=\"attach-file-icon\">" + HtmlStringUtil.html(dot < 0 ? "" : name.substring(dot + 1)) + "</span>");
    }
    builderContext.appendNewLine();
  }
}
