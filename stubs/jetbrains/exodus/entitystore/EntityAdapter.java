// Stand-in for the maker's entity store: an entity listener with empty callbacks.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.database.IEntityListener;

public class EntityAdapter<T extends Entity> implements IEntityListener<T> {
}
