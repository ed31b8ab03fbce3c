/*
 * Stand-in for the maker's web framework (webr): how web requests run inside a transaction of the
 * store. The program sets the hook at start; without one, requests run without a transaction.
 */
package webr.framework.http;

import java.util.concurrent.Callable;

public final class Transactions {
  /** begin opens a transaction on this thread; end(true) commits it, end(false) discards it. */
  public interface Hook {
    void begin();

    void end(boolean commit);
  }

  private static volatile Hook hook;

  private Transactions() {
  }

  public static void setHook(Hook h) {
    hook = h;
  }

  public static Hook getHook() {
    return hook;
  }

  /** Runs body in a transaction (when transactional and a hook is set): committed if body returns, discarded if it throws. */
  public static <T> T run(boolean transactional, Callable<T> body) throws Exception {
    Hook h = transactional ? hook : null;
    if (h == null) {
      return body.call();
    }
    h.begin();
    boolean ok = false;
    try {
      T result = body.call();
      ok = true;
      return result;
    } finally {
      h.end(ok);
    }
  }
}
