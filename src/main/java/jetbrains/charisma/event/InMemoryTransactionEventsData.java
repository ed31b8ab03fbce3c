package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.entitystore.Entity;

/**
 * What the change handlers recorded in one transaction: the events created per issue (in order)
 * and the stored events deleted; with the transaction's time and author.
 */
public class InMemoryTransactionEventsData {
  private final TransientChangesTracker changesTracker;
  private final Entity author;
  private final long timestamp;
  /**
   * Issues stay in the order of their first event.
   */
  private final Map<Entity, IssueEvents> state = new LinkedHashMap<Entity, IssueEvents>();
  /**
   * Deletions are kept in the order they were noted, with no duplicate check.
   */
  private final List<Entity> removedEvents = new ArrayList<Entity>();

  public InMemoryTransactionEventsData(TransientChangesTracker changesTracker, Entity author, long timestamp) {
    this.changesTracker = changesTracker;
    this.author = author;
    this.timestamp = timestamp;
  }

  /** The transaction's changes. */
  public TransientChangesTracker getChangesTracker() {
    return changesTracker;
  }

  /** Who made the changes; null when nobody signed in. */
  public Entity getAuthor() {
    return author;
  }

  /** The time stamped on the transaction's events. */
  public long getTimestamp() {
    return timestamp;
  }

  /** The created events by issue, in the order they were created. */
  public Map<Entity, IssueEvents> getState() {
    return state;
  }

  public Iterable<Entity> getRemovedEvents() {
    return removedEvents;
  }

  /** Notes an event created for target (the issue itself or a member of it); events without an issue are not noted. */
  public void addCreatedEvent(InMemoryEventType type, Entity issue, Entity target, Entity event) {
    // Events without an issue are dropped silently; they are neither noted nor published from
    // here.
    if (issue == null) {
      return;
    }
    IssueEvents issueEvents = state.get(issue);
    if (issueEvents == null) {
      issueEvents = new IssueEvents(issue);
      state.put(issue, issueEvents);
    }
    // Events keep their creation order, and the same event noted twice appears twice.
    issueEvents.events.add(new Pair<InMemoryEventType, Entity>(type, event));
  }

  /** Notes a stored event deleted in the transaction (as its snapshot, which stays readable). */
  public void addRemovedEvent(Entity event) {
    removedEvents.add(event);
  }

  /** The events created for one issue. */
  public static class IssueEvents {
    private final Entity issue;
    private final List<Pair<InMemoryEventType, Entity>> events = new ArrayList<Pair<InMemoryEventType, Entity>>();

    /**
     * Only addCreatedEvent makes these.
     */
    IssueEvents(Entity issue) {
      this.issue = issue;
    }

    public Entity getIssue() {
      return issue;
    }

    public Collection<Pair<InMemoryEventType, Entity>> getEvents() {
      return events;
    }
  }
}
