/*
 * Renders one comment as a div holding its stored text. An extra CSS class is added when the
 * comment is deleted, and the author's visible name can head it. renderTemplate reads everything
 * from the "comment" entity in the parameters. The three constructors differ only in which
 * controller, parent and template name reach TemplateComponent.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Map;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The content of a comment (parameter "comment"): its text as written (line breaks kept), marked
 * when the comment is deleted. With parameter "show" true, a header line with the author's name
 * comes first.
 */
public class CommentContent_HtmlTemplateComponent extends TemplateComponent {
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use: no controller, no parent, and the template name is fixed to "CommentContent".
   */
  public CommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentContent", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Entity comment = (Entity) templateParameters.get("comment");
    // An unset "deleted" property reads as false, so only a stored true adds the class, giving
    // class="comment-content comment-deleted".
    boolean deleted = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false));
    builderContext.appendIndent();
    builderContext.append("<div class=\"comment-content" + (deleted ? " comment-deleted" : "") + "\">");
    // Only Boolean.TRUE shows the header; a missing "show" or any non-Boolean value hides it.
    if (Boolean.TRUE.equals(templateParameters.get("show"))) {
      Entity author = AssociationSemantics.getToOne(comment, "author");
      // A comment without an author gets no header line, even when one is asked for.
      if (author != null) {
        // The name is computed by the User persistent class instance, not read straight from an
        // entity property.
        builderContext.append("<div class=\"comment-author\">" + HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author)) + "</div>");
      }
    }
    // The text is a blob property. The pre-wrap style below keeps its line breaks and spaces
    // without turning them into tags.
    String text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    builderContext.append("<div class=\"comment-text\" style=\"white-space: pre-wrap\">" + HtmlStringUtil.html(text) + "</div>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
