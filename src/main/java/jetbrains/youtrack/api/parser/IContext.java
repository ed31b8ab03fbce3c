package jetbrains.youtrack.api.parser;

/** Where a search query is parsed (for whom, for what purpose). */
public interface IContext {
  /** What the query is parsed for. */
  interface Activity {
  }
}
