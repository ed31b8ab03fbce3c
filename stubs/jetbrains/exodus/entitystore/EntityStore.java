// Stand-in for the maker's entity store: the common store interface.
package jetbrains.exodus.entitystore;

public interface EntityStore {
  String getLocation();
}
