/*
 * Renders a project move as old project, arrow, new project under a localized title. Each side
 * shows the project name together with the issue id recorded for that project.
 */
package jetbrains.youtrack.event.renderer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.issue.IssueKeyImpl;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class ProjectEventRenderer extends TitleBodyEventRenderer {

  @Override
  protected String body(Event e) {
    StringBuilder sb = new StringBuilder();
    // Only the first removed link and the first added link are used. With isMultiValue false,
    // passing first=true makes appendBuilder write the arrow delimiter after the old value, and no
    // comma is written anywhere.
    appendBuilder(sb, EMPTY, getPresentation(e, DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "Project")), true, false);
    appendBuilder(sb, EMPTY, getPresentation(e, DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "Project")), false, false);
    return sb.toString();
  }

  @Override
  protected String title(Event e) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectEventRenderer.Project");
  }

  private String getPresentation(Event e, Entity project) {
    String result;
    // A missing project gives the localized lost-change text, which appendBuilder then styles with
    // the lightText class.
    if (EntityOperations.equals(project, null)) {
      result = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Events.lost_change");

    } else {
      final Entity issue = e.getIssue();
      Iterable<Entity> projectTraces = AssociationSemantics.getToMany(issue, "projectTrace");
      // The issue's projectTrace keys are narrowed to the one whose project link equals this
      // project. If that key exists, its id is shown; otherwise the issue's own id is used, giving
      // for example "Alpha, AL-12".
      projectTraces = QueryOperations.query(projectTraces, "IssueKey", new LinkEqual("project", project));
      final Entity key = QueryOperations.getFirst(projectTraces);

      result = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + ", " + (!EntityOperations.equals(key, null) ? ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(key, "IssueKey")).getId(key) : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
    return result;
  }
}
