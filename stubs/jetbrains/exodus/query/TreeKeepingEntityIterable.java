// Stand-in for the maker's query engine: a query result (candidates filtered/sorted by a tree),
// computed on each iteration. instantiate() gives the same result at the persistent level.
package jetbrains.exodus.query;

import com.jetbrains.teamsys.dnq.database.PersistentEntityIterableWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class TreeKeepingEntityIterable extends EntityIterableBase {
  private final Supplier<List<Entity>> candidates;
  private final NodeBase tree;
  private final String entityType;

  public TreeKeepingEntityIterable(PersistentStoreTransaction txn, String entityType, Supplier<List<Entity>> candidates, NodeBase tree) {
    super(txn);
    this.entityType = entityType;
    this.candidates = candidates;
    this.tree = tree;
  }

  public String getEntityType() { return entityType; }

  public NodeBase getTree() { return tree; }

  /**
   * The result here comes from filtering the supplied candidate list in memory with the tree,
   * unlike Xodus, where the query engine instantiates the tree against the store.
   */
  protected List<Entity> list() {
    List<Entity> c = candidates.get();
    return tree == null ? c : tree.apply(c);
  }

  public EntityIterable instantiate() {
    final List<Entity> r = new ArrayList<>();
    for (Entity e : list()) r.add(new PersistentEntity(txn.getStore(), new PersistentEntityId(e.getId())));
    return new PersistentEntityIterableWrapper(EntityIterableBase.of(txn, r));
  }
}
