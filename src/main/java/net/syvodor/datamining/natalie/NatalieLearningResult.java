package net.syvodor.datamining.natalie;

import com.google.common.collect.ImmutableSortedMap;

import net.syvodor.datamining.preprocessing.Dictionary;
import net.syvodor.datamining.util.Pair;

/**
 * A learned document model: its dictionary and one binary classifier per category key.
 */
public class NatalieLearningResult {

  public final Dictionary dictionary;
  /**
   * Iterates in Pair order: category first, then subcategory.
   */
  public final ImmutableSortedMap<Pair<String, String>, BinaryDmnbClassifier> classifiers;

  public NatalieLearningResult(Dictionary dictionary,
                               ImmutableSortedMap<Pair<String, String>, BinaryDmnbClassifier> classifiers) {
    this.dictionary = dictionary;
    this.classifiers = classifiers;
  }
}
