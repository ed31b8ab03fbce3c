// Stand-in for the maker's entity store metadata: kind of association.
package jetbrains.exodus.query.metadata;

public enum AssociationType { Directed, Undirected, Aggregation }
