package jetbrains.charisma.event;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The markers as beans. 0 is not used: merged events use it for "mixed markers" and -1 for "none
 * yet".
 */
@Configuration
public class EventMarkers {
  /** Ordinary changes (what the change listener stamps on events). */
  @Bean
  public EventMarker defaultEventMarker() {
    // Marker values must stay distinct and nonzero, because they are stored on events.
    return new EventMarker((byte) 1);
  }

  /** Changes the system made while applying rules. */
  @Bean
  public EventMarker systemApplyEventMarker() {
    // Distinct from 1, so rule changes can be told apart from ordinary edits.
    return new EventMarker((byte) 2);
  }

  /** Events recreated by a refactoring whose real author is lost. */
  @Bean
  public EventMarker lostAuthorEventMarker() {
    // Distinct from 1 and 2.
    return new EventMarker((byte) 3);
  }
}
