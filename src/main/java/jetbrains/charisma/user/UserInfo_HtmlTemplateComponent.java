/*
 * Renders a user as a span that shows the visible name, with the login as its title, or the text
 * "no user" when there is no user. The name is computed by the User persistent class instance; the
 * login is read directly as a property.
 */
package jetbrains.charisma.user;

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
 * A user (parameter "user"): the visible name, with the login as the title; "no user" for none.
 * Parameter "hideOnlineStatus" is accepted; no online status is shown.
 */
public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserInfo", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Entity user = (Entity) templateParameters.get("user");
    // A missing "user" parameter, or one mapped to null, takes this branch and stops before any
    // property is read.
    if (user == null) {
      builderContext.append("<span class=\"user-info\">no user</span>");
      return;
    }
    // An unset login reads as an empty string, leaving an empty title attribute.
    builderContext.append("<span class=\"user-info\" title=\"" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(user, "login", String.class, "")) + "\">");
    // The visible name is computed by UserImpl rather than read from one property, so it can
    // differ from the login shown in the title.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
    builderContext.append("</span>");
  }
}
