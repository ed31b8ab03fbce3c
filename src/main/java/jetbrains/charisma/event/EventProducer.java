package jetbrains.charisma.event;

import jetbrains.charisma.context.StatefulContext;

/** Hands a committed transaction's events (and the request's context messages) to the live-update queue. */
public interface EventProducer {
  /**
   * context may be null. When only a context is published, data holds no events and no author.
   */
  void produce(InMemoryTransactionEventsData data, StatefulContext context);

  /** Only the context's data and messages. */
  void publishMessages(StatefulContext context);
}
