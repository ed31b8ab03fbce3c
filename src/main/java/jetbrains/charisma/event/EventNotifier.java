package jetbrains.charisma.event;

/** Registers listeners of new stored events. */
public interface EventNotifier {
  /**
   * The spelling is kept as it is: implementations override this name.
   */
  void registerEventListenr(EventListener listener);

  void unregisterEventListener(EventListener listener);
}
