// Stand-in for the maker's entity store: a block run in a store transaction.
package jetbrains.exodus.entitystore;

public interface StoreTransactionalExecutable {
  void execute(StoreTransaction txn);
}
