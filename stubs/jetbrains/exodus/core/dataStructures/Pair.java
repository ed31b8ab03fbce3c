// Stand-in for the maker's data structures: an immutable pair.
package jetbrains.exodus.core.dataStructures;

import java.util.Objects;

public class Pair<F, S> {
  private final F first;
  private final S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() { return first; }
  public S getSecond() { return second; }

  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
  }

  public int hashCode() { return Objects.hash(first, second); }

  public String toString() { return "(" + first + ", " + second + ")"; }
}
