package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs bulk work in pieces, each piece committed on its own, with progress logged after each piece.
 * A piece runs in the current transaction and is flushed after it; with no current transaction, each
 * piece gets a transaction of its own.
 */
public final class RefactoringUtil {
  private static final Log log = LogFactory.getLog(RefactoringUtil.class);
  private static final int DEFAULT_UNIT_SIZE = 1000;

  private RefactoringUtil() {
  }

  /**
   * Calls {@code unit} with the unit size until it handles fewer items than asked (it returns how
   * many it handled). {@code msg} is a format with the running count (%d) and the speed per second
   * (%f); {@code total} is the expected count, -1 when unknown.
   */
  public static void doUnit(String msg, int total, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String name) {
    doUnitTransactionalNew(msg, total, unit, name, DEFAULT_UNIT_SIZE);
  }

  /**
   * Like {@link #doUnit}, with the given unit size.
   */
  public static void doUnitTransactionalNew(String msg, int total, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String name, final int unitSize) {
    Progress progress = new Progress(msg, total, name);
    while (true) {
      final int[] handled = new int[1];
      inPiece(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Integer n = unit.invoke(unitSize);
          // A null from the unit counts as 0 and ends the loop.
          handled[0] = n == null ? 0 : n;
        }
      });
      progress.add(handled[0]);
      // Stops after a short piece: with size 1000, pieces of 1000, 1000 and 400 end the loop after
      // the third. The <= 0 test also stops it when the unit size is 0 or negative.
      if (handled[0] < unitSize || handled[0] <= 0) {
        break;
      }
    }
  }

  /**
   * Calls {@code action} on each item, in pieces of {@code batchSize}. The items are read once
   * before the work starts, so the action may change what the query would return.
   */
  public static <T> void processInBatches(String msg, final Iterable<? extends T> items, _FunctionTypes._void_P1_E0<? super T> action, int batchSize) {
    final List<T> list = new ArrayList<T>();
    inPiece(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (T item : items) {
          list.add(item);
        }
      }
    });
    processListInBatches(msg, list, action, batchSize);
  }

  /**
   * For a query whose result shrinks as the action works (typically by deleting): takes the next
   * {@code batchSize} items from a fresh read of the query on each piece, skipping items handled
   * before, until no new item is left.
   */
  public static <T> void processInBatchesReducingSequence(String msg, final Iterable<? extends T> items, final _FunctionTypes._void_P1_E0<? super T> action, final int batchSize) {
    Progress progress = new Progress(msg, -1, null);
    // Handled items are remembered across pieces. An item the action leaves in the query is
    // skipped next time, so the loop still ends.
    final Set<T> handled = new HashSet<T>();
    while (true) {
      final int[] count = new int[1];
      inPiece(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          List<T> batch = new ArrayList<T>();
          for (T item : items) {
            if (!handled.contains(item)) {
              batch.add(item);
              // Reading stops at batchSize new items. Items handled before do not count toward it.
              if (batch.size() >= batchSize) {
                break;
              }
            }
          }
          for (T item : batch) {
            action.invoke(item);
            handled.add(item);
          }
          count[0] = batch.size();
        }
      });
      if (count[0] == 0) {
        break;
      }
      progress.add(count[0]);
    }
  }

  /**
   * Calls {@code action} on each element of the list in order, in pieces of {@code batchSize}.
   */
  public static <T> void processListInBatches(String msg, final List<? extends T> list, final _FunctionTypes._void_P1_E0<? super T> action, int batchSize) {
    Progress progress = new Progress(msg, list.size(), null);
    for (int from = 0; from < list.size(); from += batchSize) {
      // The last piece may be shorter: 2500 items in pieces of 1000 give 1000, 1000 and 500.
      final List<? extends T> batch = list.subList(from, Math.min(list.size(), from + batchSize));
      inPiece(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          for (T item : batch) {
            action.invoke(item);
          }
        }
      });
      progress.add(batch.size());
    }
  }

  /**
   * Runs a piece of work so that its changes are committed when it ends.
   */
  private static void inPiece(_FunctionTypes._void_P0_E0 piece) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    // With no session, a new transaction commits the piece. Inside one, flush saves the changes so
    // far while the outer transaction stays open.
    if (session == null) {
      _Txn.run(piece);
    } else {
      piece.invoke();
      session.flush();
    }
  }

  private static final class Progress {
    private final String msg;
    private final int total;
    private final String name;
    private final long start = System.currentTimeMillis();
    private int done;

    Progress(String msg, int total, String name) {
      this.msg = msg;
      this.total = total;
      this.name = name;
    }

    void add(int count) {
      done += count;
      if (log.isInfoEnabled()) {
        // At least 1 ms counts as elapsed, so the division never is by zero: 500 items after 0 ms
        // read as 500000 per second.
        double seconds = Math.max(1, System.currentTimeMillis() - start) / 1000.0;
        // Locale.ROOT keeps the decimal point a dot whatever the default locale.
        String line = String.format(Locale.ROOT, msg, done, done / seconds);
        log.info((name == null ? "" : name + ": ") + line + (total >= 0 ? " (of " + total + ")" : ""));
      }
    }
  }
}
