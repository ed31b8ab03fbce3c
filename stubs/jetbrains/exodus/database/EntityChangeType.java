// Stand-in for the maker's entity store: kind of an entity change.
package jetbrains.exodus.database;

public enum EntityChangeType { ADD, UPDATE, REMOVE }
