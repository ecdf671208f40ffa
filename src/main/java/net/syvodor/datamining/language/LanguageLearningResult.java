package net.syvodor.datamining.language;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

import net.syvodor.datamining.io.BinaryChunk;

/**
 * A learned language model: the Markov configuration and one classifier per language.
 */
public class LanguageLearningResult {

  private MarkovConfiguration markovConfiguration;
  private ImmutableList<MarkovClassifier> classifiers = ImmutableList.of();

  /**
   * Reads the configuration, an I32 count, then that many "cfmv" chunks.
   */
  public LanguageLearningResult fromChunk(BinaryChunk chunk) throws IOException {
    // The configuration is read first, because each classifier is built with it and follows it in
    // the same chunk.
    markovConfiguration = new MarkovConfiguration().fromChunk(chunk);
    int count = chunk.readI32();
    ImmutableList.Builder<MarkovClassifier> builder = ImmutableList.builder();
    // A count of zero or less leaves the list empty.
    for (int i = 0; i < count; i++) {
      builder.add(new MarkovClassifier(markovConfiguration).fromChunk(chunk));
    }
    classifiers = builder.build();
    return this;
  }

  public MarkovConfiguration getMarkovConfiguration() {
    return markovConfiguration;
  }

  public ImmutableList<MarkovClassifier> getClassifiers() {
    return classifiers;
  }
}
