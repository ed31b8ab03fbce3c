// Stand-in for the maker's entity store metadata: kind of property (TEXT = stored as a blob string).
package jetbrains.exodus.query.metadata;

public enum PropertyType { PRIMITIVE, BLOB, TEXT }
