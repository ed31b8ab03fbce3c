package jetbrains.youtrack.api.events;

import jetbrains.exodus.database.TransientEntity;

/** Live updates of an issue, delivered as server-sent events. */
public interface IssueSubscriptionContainer {
  /** A ticket that the user then opens as an event stream (see jetbrains.charisma.eventSource). */
  String createEventSourceTicket(TransientEntity issue, TransientEntity user);
}
