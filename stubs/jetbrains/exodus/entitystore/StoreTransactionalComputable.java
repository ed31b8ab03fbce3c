// Stand-in for the maker's entity store: a computation run in a store transaction.
package jetbrains.exodus.entitystore;

public interface StoreTransactionalComputable<T> {
  T compute(StoreTransaction txn);
}
