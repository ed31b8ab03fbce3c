package jetbrains.youtrack.api.parser;

/** One name under which a search field is known. */
public class FieldAlias {
  /** No special meaning attached to the alias. */
  public static final int NONE = 0;

  private final int priority;
  private final String name;
  private final int kind;

  public FieldAlias(int priority, String name, int kind) {
    this.priority = priority;
    this.name = name;
    this.kind = kind;
  }

  public String getName() { return name; }

  /**
   * An alias prints as its bare name.
   */
  public String toString() { return name; }
}
