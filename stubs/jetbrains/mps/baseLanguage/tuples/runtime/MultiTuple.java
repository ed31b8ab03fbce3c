/*
 * Stand-in for the language workbench's tuples runtime: building tuples from their components.
 */
package jetbrains.mps.baseLanguage.tuples.runtime;

public final class MultiTuple {
  private MultiTuple() {
  }

  public static <A, B> Tuples._2<A, B> from(A a, B b) {
    return new Tuples._2<A, B>(a, b);
  }

  public static <A, B, C> Tuples._3<A, B, C> from(A a, B b, C c) {
    return new Tuples._3<A, B, C>(a, b, c);
  }
}
