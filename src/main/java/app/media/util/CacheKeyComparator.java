package app.media.util;

import java.util.Arrays;

import v0.j_2;

import w1.p_2;

public final class CacheKeyComparator {

  /**
   * Returns false when either side is null, so two nulls are unequal. Scalar fields are compared
   * first. p and each entry of h are compared by content, and h must be non-null on both sides and
   * match in size and order.
   */
  public static boolean areEqual(j_2 left, j_2 right) {
    if (left == null || right == null)
      return false;

    if (left.b != right.b)
      return false;

    if (left.j != right.j)
      return false;

    if (left.k != right.k)
      return false;

    if (left.l != right.l)
      return false;

    if (left.m != right.m)
      return false;

    if (left.n != right.n)
      return false;

    if (left.o != right.o)
      return false;

    if (left.r != right.r)
      return false;

    if (left.s != right.s)
      return false;

    if (left.t != right.t)
      return false;

    if (left.w != right.w)
      return false;

    if (left.x != right.x)
      return false;

    if (!p_2.m(left.a, right.a))
      return false;

    if (left.z != right.z)
      return false;

    if (!p_2.m(left.e, right.e))
      return false;

    if (!p_2.m(left.f, right.f))
      return false;

    if (!p_2.m(left.c, right.c))
      return false;

    if (!p_2.m(left.i, right.i))
      return false;

    if (!p_2.m(left.q, right.q))
      return false;

    if (!Arrays.equals(left.p, right.p))
      return false;

    final int leftInitDataCount = left.h.size();
    final int rightInitDataCount = right.h.size();
    if (leftInitDataCount != rightInitDataCount)
      return false;

    for (int i = 0; i < leftInitDataCount; ++i) {
      if (!Arrays.equals(left.h.get(i), right.h.get(i))) {
        return false;
      }
    }

    return true;
  }
}
