package jetbrains.charisma.context;

/** The current thread's (request's) context. */
public final class ContextProvider {
  /**
   * One context per thread. A pooled thread keeps its context until resetContext is called, so
   * anything left behind would carry over into the next request on that thread.
   */
  private static final ThreadLocal<StatefulContext> CONTEXT = new ThreadLocal<StatefulContext>();

  private ContextProvider() {
  }

  /** The thread's context, or null if nothing was collected. */
  public static StatefulContext getContext() {
    return CONTEXT.get();
  }

  /** The thread's context, made if there is none. */
  public static StatefulContext getOrCreateContext() {
    // There is no lock: the value belongs to this thread alone, so nothing else can race the check
    // and the set.
    StatefulContext context = CONTEXT.get();
    if (context == null) {
      context = new StatefulContext();
      CONTEXT.set(context);
    }
    return context;
  }

  /** Forgets what the thread collected (once it was published). */
  public static void resetContext() {
    CONTEXT.remove();
  }
}
