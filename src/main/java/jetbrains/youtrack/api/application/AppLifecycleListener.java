package jetbrains.youtrack.api.application;

/** Told when the application starts and stops. */
public interface AppLifecycleListener {
  void start();

  void stop();
}
