package jetbrains.youtrack.api.application;

/** A lifecycle listener that must start after the listeners it names. */
public interface AppLifecycleListenerWithDeps extends AppLifecycleListener {
  /**
   * Named listeners start first; an empty result puts no constraint on this one.
   */
  Iterable<AppLifecycleListener> getDependencies();
}
