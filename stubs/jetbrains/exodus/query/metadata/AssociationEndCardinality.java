// Stand-in for the maker's entity store metadata: cardinality of an association end.
package jetbrains.exodus.query.metadata;

public enum AssociationEndCardinality {
  _0_1, _1, _0_n, _1_n;

  public boolean isMultiple() { return this == _0_n || this == _1_n; }
}
