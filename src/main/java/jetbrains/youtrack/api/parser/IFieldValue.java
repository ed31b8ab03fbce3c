package jetbrains.youtrack.api.parser;

/** A value of a search field as a query names it. */
public interface IFieldValue<T> {
}
