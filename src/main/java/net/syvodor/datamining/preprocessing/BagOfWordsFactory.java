package net.syvodor.datamining.preprocessing;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParametersDelegate;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.io.IO;
import net.syvodor.datamining.util.Pair;

/**
 * The bag-of-words settings of a document model, and the preprocessing that turns documents into
 * word vectors over its dictionary.
 */
public class BagOfWordsFactory {

  @Parameter(names = "-minWordLength", description = "Words shorter than this are left out")
  private int minWordLength = 3;

  @Parameter(names = "-dropoffFactor", description =
    "Keep 100 words plus this factor times the logarithm of the rest; -1 keeps all words")
  private int dropoffFactor = -1;

  /**
   * Set only from a model file. No option fills it from the command line.
   */
  private ImmutableSet<String> stopwords = ImmutableSet.of();

  @ParametersDelegate
  private StringFilter filter = new StringFilter();

  public int getMinWordLength() {
    return minWordLength;
  }

  public ImmutableSet<String> getStopwords() {
    return stopwords;
  }

  public int getDropoffFactor() {
    return dropoffFactor;
  }

  /**
   * Reads the filter settings, then the "bowf" chunk: minimum word length, drop-off factor, an I32
   * count and that many stop words.
   */
  public BagOfWordsFactory fromChunk(BinaryChunk chunk) throws IOException {
    // "fltr" precedes "bowf" in the file, so swapping these reads fails the id check.
    filter.fromChunk(chunk);
    BinaryChunk bowChunk = chunk.readChunk("bowf");
    minWordLength = bowChunk.readI32();
    dropoffFactor = bowChunk.readI32();
    int count = bowChunk.readI32();
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (int i = 0; i < count; i++) {
      builder.add(bowChunk.readString());
    }
    stopwords = builder.build();
    return this;
  }

  /**
   * One vector per text file under the given files and folders, named by its path relative to the
   * folder given.
   */
  public Iterable<WordVector> getClassificationData(List<File> files, Dictionary dictionary) throws IOException {
    ImmutableList.Builder<WordVector> vectors = ImmutableList.builder();
    for (File file : files) {
      for (Pair<File, String> p : IO.listFilesRecursive(file)) {
        // Files with a NUL byte in their first 4 KiB get no vector, so there can be fewer vectors
        // than files.
        if (IO.mightBeText(p.fst)) {
          // A TreeMap, so the copied map iterates in ascending word index.
          TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
          for (String word : new WordReader(this, filter, p.fst).preprocess()) {
            Integer index = dictionary.indexOf(word);
            // Words missing from the dictionary are dropped. A document with none still yields a
            // vector with empty counts.
            if (index != null) {
              counts.merge(index, 1, Integer::sum);
            }
          }
          // The name is the path relative to the given folder, whose first segment ResultWriter
          // reads as the category.
          vectors.add(new WordVector(p.snd, ImmutableMap.copyOf(counts)));
        }
      }
    }
    return vectors.build();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .addValue(filter)
                      .add("minWordLength", minWordLength)
                      .add("dropoffFactor", dropoffFactor)
                      .add("# of stopwords", stopwords.size())
                      .toString();
  }
}
