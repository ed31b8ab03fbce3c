/*
 * Stand-in for the language workbench's closures runtime: the function types that its generated
 * Java uses, as functional interfaces so that Kotlin lambdas fit them too.
 */
package jetbrains.mps.baseLanguage.closures.runtime;

public final class _FunctionTypes {
  private _FunctionTypes() {
  }

  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }
}
