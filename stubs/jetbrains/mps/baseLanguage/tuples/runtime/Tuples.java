/*
 * Stand-in for the language workbench's tuples runtime: immutable pairs and triples whose
 * components are read with _0(), _1(), _2().
 */
package jetbrains.mps.baseLanguage.tuples.runtime;

public final class Tuples {
  private Tuples() {
  }

  public static class _2<A, B> {
    private final A a;
    private final B b;

    public _2(A a, B b) {
      this.a = a;
      this.b = b;
    }

    public A _0() {
      return a;
    }

    public B _1() {
      return b;
    }
  }

  public static class _3<A, B, C> {
    private final A a;
    private final B b;
    private final C c;

    public _3(A a, B b, C c) {
      this.a = a;
      this.b = b;
      this.c = c;
    }

    public A _0() {
      return a;
    }

    public B _1() {
      return b;
    }

    public C _2() {
      return c;
    }
  }
}
