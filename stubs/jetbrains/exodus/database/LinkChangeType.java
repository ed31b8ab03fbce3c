// Stand-in for the maker's entity store: kind of a link change.
package jetbrains.exodus.database;

public enum LinkChangeType { ADD, REMOVE, ADD_AND_REMOVE }
