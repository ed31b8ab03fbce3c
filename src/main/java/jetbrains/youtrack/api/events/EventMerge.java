package jetbrains.youtrack.api.events;

import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/** Events of one author on one issue that happened close together, shown as one history item. */
public interface EventMerge {
  String getId();

  Event getFirstEvent();

  Event getLastEvent();

  Entity getAuthor();

  Entity getIssue();

  long getLastTimestamp();

  /** The events as the current user may see them. */
  List<Event> getProxyEvents();

  /** The proxy events the current user may see. */
  Iterable<Event> getVisibleEvents();

  /**
   * The filter returns a boxed Boolean, so it may also yield null.
   */
  Iterable<Event> getVisibleEvents(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter);

  boolean isVisible(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter);
}
