package jetbrains.charisma.timeTracking;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.springframework.stereotype.Component;

/**
 * Time tracking: work items ("IssueWorkItem": links "issue", "author", property "created"),
 * period fields (type "period", values in minutes) and each project's spent time field (link
 * "spentTimeField" of the project).
 */
@Component("timeTrackingProvider")
public class TimeTrackingProvider {
  public Iterable<Entity> getWorkItems() {
    // Every work item of every issue, with no filter.
    return QueryOperations.queryGetAll("IssueWorkItem");
  }

  public EventDto convert(Entity workItem) {
    return new EventDto(workItem);
  }

  public boolean isPeriodField(Entity prototype) {
    // A null prototype or an unset type name gives false.
    return prototype != null && "period".equals(PrimitiveAssociationSemantics.get(prototype, "typeName", String.class, null));
  }

  /** 90 minutes give "1h 30m". */
  public String getPeriod(int minutes) {
    int hours = minutes / 60;
    int rest = minutes % 60;
    // 45 gives "45m", 120 gives "2h", 0 gives "0m".
    return hours == 0 ? rest + "m" : (rest == 0 ? hours + "h" : hours + "h " + rest + "m");
  }

  public boolean isTimeTrackingSpentTime(Entity project, Entity prototype) {
    // A null project gives false; otherwise the project's link must be this very prototype.
    return project != null && EntityOperations.equals(AssociationSemantics.getToOne(project, "spentTimeField"), prototype);
  }

  /** A work item as the history sees it. */
  public static class EventDto {
    private final Entity workItem;

    /**
     * Package-private, so only convert creates these.
     */
    EventDto(Entity workItem) {
      this.workItem = workItem;
    }

    public Entity getIssue() {
      return AssociationSemantics.getToOne(workItem, "issue");
    }

    public Long getCreated() {
      // Null when the work item has no creation time set.
      return (Long) PrimitiveAssociationSemantics.get(workItem, "created", Long.class, null);
    }

    public Entity getTarget() {
      return workItem;
    }

    public Entity getAuthor() {
      return AssociationSemantics.getToOne(workItem, "author");
    }
  }
}
