// Stand-in for the maker's typed-persistence runtime: queries evaluated in memory in the current
// thread's session, and operations over entity iterables (plain Iterables are accepted too).
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryOperations {
  private QueryOperations() {}

  private static TransientSessionImpl session() {
    TransientSessionImpl s = DnqUtils.getCurrentTransientSession();
    if (s == null) throw new IllegalStateException("No transient session in the current thread");
    return s;
  }

  private static PersistentStoreTransaction txnOrNull() {
    TransientSessionImpl s = DnqUtils.getCurrentTransientSession();
    return s == null ? null : s.getPersistentTransaction();
  }

  /** All entities of the type and its subtypes, in the current session. */
  public static List<Entity> allOfType(String entityType) {
    TransientSessionImpl s = session();
    List<Entity> r = new ArrayList<>();
    for (String t : DnqUtils.getModelMetaData().getTypeWithSubTypes(entityType)) r.addAll(s.allOfType(t));
    return r;
  }

  private static List<Entity> toList(Iterable<? extends Entity> it) {
    List<Entity> r = new ArrayList<>();
    if (it != null) for (Entity e : it) r.add(e);
    return r;
  }

  public static EntityIterable asEntityIterable(Iterable<? extends Entity> it) {
    if (it instanceof EntityIterable) return (EntityIterable) it;
    return EntityIterableBase.of(txnOrNull(), it);
  }

  /** Entities of source (all of entityType when source is null) that satisfy node, ordered by its sort nodes. */
  public static EntityIterable query(final Iterable<? extends Entity> source, final String entityType, NodeBase node) {
    TransientSessionImpl s = session();
    return new TreeKeepingEntityIterable(s.getPersistentTransaction(), entityType,
        () -> source == null ? allOfType(entityType) : toList(source), node);
  }

  public static <T> EntityIterable query(String entityType, NodeBase node) { return query(null, entityType, node); }

  public static EntityIterable queryGetAll(String entityType) { return query(null, entityType, null); }

  public static int getSize(Iterable<? extends Entity> it) {
    if (it == null) return 0;
    if (it instanceof EntityIterable) return (int) ((EntityIterable) it).size();
    return toList(it).size();
  }

  public static boolean isEmpty(Iterable<? extends Entity> it) { return it == null || !it.iterator().hasNext(); }

  public static Entity getFirst(Iterable<? extends Entity> it) {
    if (it == null) return null;
    java.util.Iterator<? extends Entity> i = it.iterator();
    return i.hasNext() ? i.next() : null;
  }

  public static Entity getLast(Iterable<? extends Entity> it) {
    List<Entity> l = toList(it);
    return l.isEmpty() ? null : l.get(l.size() - 1);
  }

  public static boolean contains(Iterable<? extends Entity> it, Entity e) {
    if (it == null || e == null) return false;
    for (Entity x : it) if (x.getId().equals(e.getId())) return true;
    return false;
  }

  public static EntityIterable take(Iterable<? extends Entity> it, int n) { return asEntityIterable(it).take(n); }

  public static EntityIterable skip(Iterable<? extends Entity> it, int n) { return asEntityIterable(it).skip(n); }

  public static EntityIterable reverse(Iterable<? extends Entity> it) { return asEntityIterable(it).reverse(); }

  public static EntityIterable union(Iterable<? extends Entity> a, Iterable<? extends Entity> b) {
    return asEntityIterable(a).union(asEntityIterable(b));
  }

  public static EntityIterable intersect(Iterable<? extends Entity> a, Iterable<? extends Entity> b) {
    return asEntityIterable(a).intersect(asEntityIterable(b));
  }

  public static EntityIterable exclude(Iterable<? extends Entity> a, Iterable<? extends Entity> b) {
    return asEntityIterable(a).minus(asEntityIterable(b));
  }

  public static EntityIterable concat(Iterable<? extends Entity> a, Iterable<? extends Entity> b) {
    return asEntityIterable(a).concat(asEntityIterable(b));
  }

  public static EntityIterable selectDistinct(Iterable<? extends Entity> it, String linkName) {
    return asEntityIterable(it).selectDistinct(linkName);
  }

  public static EntityIterable selectManyDistinct(Iterable<? extends Entity> it, String linkName) {
    return asEntityIterable(it).selectManyDistinct(linkName);
  }

  public static <T extends Entity> EntityIterable singleton(T e) {
    return EntityIterableBase.of(txnOrNull(), e == null ? Collections.<Entity>emptyList() : Collections.<Entity>singletonList(e));
  }

  public static <T> EntityIterable empty(String entityType) { return EntityIterableBase.EMPTY; }
}
