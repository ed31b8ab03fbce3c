/*
 * Renders a links-change event as HTML, with one titled block for each linked issue and removed
 * links written before added ones. render checks guard and the link role name first. doRender then
 * builds the markup in a ContentBuilder callback that writes into a TBuilderContext, HTML-escaping
 * the role, each issue URL and each issue title. Each linked entity is read as an Issue to get its
 * resolved state, id and title.
 */
package jetbrains.youtrack.event.renderer;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.event.category.LinksCategoryUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class LinksEventRenderer extends CategorizedEventRenderer {

  public LinksEventRenderer() {
  }

  public String render(final Event e) {
    // The role name is looked up before guard runs. A null role and a failing guard both return an
    // empty string, so neither case produces markup.
    String roleName = LinksCategoryUtil.findRoleName(e);
    return guard(e) && roleName != null ?
        doRender(e, roleName) :
        "";
  }

  private String doRender(final Event e, String roleName) {
    // Only the first character is upper-cased, so "subtask of" becomes "Subtask of". The role is
    // computed once and repeated above every block.
    final String capitalizedRole = StringUtils.capitalize(roleName);
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Each removed link writes its own change-title and change-block, so two removed issues
        // give two titled blocks. The extra "old" div wraps the anchor only for removed links.
        // Each increaseIndent is paired with a decreaseIndent in the same iteration, so
        // indentation is back at its starting level before the next link.
        for (Entity removed : e.getRemovedLinks()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-title\">");
          builderContext.append(HtmlStringUtil.html(capitalizedRole));
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-block\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"old\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"");
          // The class attribute is always written. It holds "resolved" for a resolved issue and is
          // empty otherwise, which gives class="" for an open issue.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(removed, "Issue"), "Issue")).isResolved(DnqUtils.cast(removed, "Issue"))) {
            builderContext.append("resolved");
          }
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The link targets the Issue page template with the issue id as its issueId query
          // parameter, converted through the typeConvertManager bean. The URI is HTML-escaped
          // because it sits inside an attribute value.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(removed, "Issue"), "Issue")).getId(DnqUtils.cast(removed, "Issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(removed, "Issue"), "Issue")).getTitle(DnqUtils.cast(removed, "Issue"))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Added links repeat the removed-link markup without the "old" wrapper, so one indent
        // level fewer is opened and closed in each iteration.
        for (Entity added : e.getAddedLinks()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-title\">");
          builderContext.append(HtmlStringUtil.html(capitalizedRole));
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-block\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"");
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(added, "Issue"), "Issue")).isResolved(DnqUtils.cast(added, "Issue"))) {
            builderContext.append("resolved");
          }
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(added, "Issue"), "Issue")).getId(DnqUtils.cast(added, "Issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(added, "Issue"), "Issue")).getTitle(DnqUtils.cast(added, "Issue"))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }
}
