/*
 * An immutable two-part key, ordered by its first part and then its second, so sorted maps keyed
 * by it order by fst first.
 */
package net.syvodor.datamining.util;

import java.util.Objects;

/**
 * An ordered pair with value equality, ordered by its first, then its second component.
 */
public final class Pair<A extends Comparable<? super A>, B extends Comparable<? super B>>
  implements Comparable<Pair<A, B>> {

  public final A fst;
  public final B snd;

  private Pair(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }

  public static <A extends Comparable<? super A>, B extends Comparable<? super B>> Pair<A, B> of(A fst, B snd) {
    return new Pair<A, B>(fst, snd);
  }

  @Override
  public int compareTo(Pair<A, B> o) {
    // Example: ("a","z") sorts before ("b","a"), because snd is only compared on a tie. Null parts
    // throw here, although equals and hashCode accept them.
    int c = fst.compareTo(o.fst);
    return c != 0 ? c : snd.compareTo(o.snd);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    return Objects.equals(fst, p.fst) && Objects.equals(snd, p.snd);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fst, snd);
  }

  @Override
  public String toString() {
    return "(" + fst + ", " + snd + ")";
  }
}
