package jetbrains.youtrack.api.application;

/** A lifecycle listener that does nothing unless a subclass overrides start or stop. */
public abstract class AppLifecycleListenerAdapter implements AppLifecycleListener {
  /**
   * Empty, so a subclass overrides only the phase it needs.
   */
  public void start() {
  }

  public void stop() {
  }
}
