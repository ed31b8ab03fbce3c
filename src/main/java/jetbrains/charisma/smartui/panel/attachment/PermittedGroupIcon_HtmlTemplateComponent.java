/*
 * Renders an icon span whose title lists who may see a secured attachment, or nothing when
 * IssueAttachmentImpl reports it is not secured. Names of permitted groups come first, then the
 * visible names of permitted users, joined with commas into one title.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Map;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A lock icon in front of an attachment (parameter "attachment") that only some groups or users
 * may see; its title names them. Nothing for an attachment everyone may see.
 */
public class PermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {
  public PermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PermittedGroupIcon", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Entity attachment = (Entity) templateParameters.get("attachment");
    // Unsecured attachments end rendering here and write no markup at all.
    if (!((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isSecured(attachment)) {
      return;
    }
    StringBuilder names = new StringBuilder();
    // The separator is added only once the builder has text, so the first name has no leading
    // comma: groups A and B, then user C, give "A, B, C".
    for (Entity group : AssociationSemantics.getToMany(attachment, "permittedGroup")) {
      // A group with no stored name shows as the localized all-users group name.
      names.append(names.length() == 0 ? "" : ", ").append((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    }
    for (Entity user : AssociationSemantics.getToMany(attachment, "permittedUser")) {
      // Users appear by their visible name, computed through the User persistent class.
      names.append(names.length() == 0 ? "" : ", ").append(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user));
    }
    // With no groups or users linked, the title reads just "Visible to: ".
    builderContext.append("<span class=\"permitted-group-icon\" title=\"" + HtmlStringUtil.html("Visible to: " + names) + "\"></span>");
  }
}
