// Stand-in for the maker's typed-persistence runtime: runs a block in a transaction (the thread's
// open session, or a new one that is committed at the end).
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public final class _Txn {
  private _Txn() {}

  public static void run(_FunctionTypes._void_P0_E0 block) {
    DnqUtils.getTransientStore().transactional(s -> {
      block.invoke();
      return null;
    });
  }
}
