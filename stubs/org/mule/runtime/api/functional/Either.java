// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.functional;

/**
 * Holds either a left value or a right value.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;

  private Either(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value);
  }

  /**
   * @return the left value, or null for a right
   */
  public L getLeft() {
    // Plain value or null here, where the runtime's Either returns an Optional.
    return left;
  }

  /**
   * @return the right value, or null for a left
   */
  public R getRight() {
    return right;
  }
}
