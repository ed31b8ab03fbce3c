package jetbrains.youtrack.api.customfields;

/** How much of a field value to show. */
public enum DetalizationLevel {
  /**
   * The only level, so every caller asks for the full value.
   */
  FULL
}
