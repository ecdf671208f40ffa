package net.syvodor.datamining.preprocessing;

import com.google.common.collect.ImmutableMap;

/**
 * One document as counts of dictionary words (word index to count), with the name it was read
 * under.
 */
public class WordVector {

  public final String originalFilename;
  /**
   * Only indexes counted at least once appear. A missing index means a count of zero.
   */
  public final ImmutableMap<Integer, Integer> counts;

  public WordVector(String originalFilename, ImmutableMap<Integer, Integer> counts) {
    this.originalFilename = originalFilename;
    this.counts = counts;
  }
}
