package net.syvodor.datamining.util;

/**
 * A plain pair of values of any type.
 */
public final class Tuple<A, B> {

  public final A fst;
  public final B snd;

  private Tuple(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }

  /**
   * Factory for a pair; either value may be null, since nothing is checked.
   */
  public static <A, B> Tuple<A, B> of(A fst, B snd) {
    return new Tuple<A, B>(fst, snd);
  }
}
