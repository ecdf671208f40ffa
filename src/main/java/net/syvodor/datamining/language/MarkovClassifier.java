/*
 * Holds one language's table of n-gram scores and scores filtered text against it. fromChunk fills
 * the ISO code, sample length and table from a "cfmv" sub-chunk. It must run before
 * classifyFiltered or toString, because both read those fields. classifyFiltered sums the scores
 * of n-grams whose length comes from the script mapped to the ISO code, then rescales that sum
 * between bounds derived from the input length.
 */
package net.syvodor.datamining.language;

import com.google.common.base.MoreObjects;

import java.io.IOException;

import net.syvodor.datamining.NGrams;
import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.util.HashMapDouble;
import net.syvodor.datamining.util.UnicodeScript;

import org.apache.log4j.Logger;

public class MarkovClassifier {
  private static final Logger log = Logger.getLogger(MarkovClassifier.class);

  private String isoCode;
  private HashMapDouble<String> probabilities;
  /**
   * Used only to derive the score for n-grams missing from the table.
   */
  private long sampleLength;
  public final MarkovConfiguration markovConfiguration;

  public String getIsoCode() {
    return isoCode;
  }

  public MarkovClassifier(MarkovConfiguration markovConfiguration) {
    this.markovConfiguration = markovConfiguration;
  }

  public MarkovClassifier fromChunk(BinaryChunk parent) throws IOException {
    BinaryChunk chunk = parent.readChunk("cfmv");
    isoCode = chunk.readString();
    sampleLength = chunk.readI64();

    int probabilitiesSize = chunk.readI32();

    // Unseen n-grams score log(1/sampleLength); a sampleLength of 1000 gives about -6.91. The map
    // is presized to twice the entry count.
    probabilities = new HashMapDouble<>(
                      probabilitiesSize * 2,
                      Math.log(1 / (double) sampleLength));

    for (int i = 0; i < probabilitiesSize; i++) {
      String ngram = chunk.readString();
      double probability = chunk.readDouble();
      // Stored values are summed directly alongside the logarithmic default, so they act as
      // log-probabilities.
      probabilities.put(ngram, probability);
    }

    return this;
  }

  public double classifyFiltered(String filteredInput) {
    double score = 0.0;
    double runningScore = 0.0;
    int count = 0;

    StringBuilder info = new StringBuilder();
    StringBuilder text = new StringBuilder();

    // The n-gram length k depends on the script mapped from this classifier's ISO code, so
    // languages with different scripts use different k.
    int k = UnicodeScript.getNGramLength(UnicodeScript.langToScript.get(isoCode));

    for (String ngram : new NGrams<>(k, filteredInput)) {
      // count grows for every n-gram, but the trace buffers are only flushed every 80 n-grams and
      // only when trace logging is on.
      if (++count % 80 == 0 && log.isTraceEnabled()) {
        log.trace(info.toString());
        info.setLength(0);
        log.trace(text.toString());
        text.setLength(0);
      }
      double nGramScore = probabilities.get(ngram);
      score += nGramScore;
      runningScore += nGramScore;
      if (log.isTraceEnabled()) {
        // Every 20 n-grams, the running and cumulative scores are appended truncated to int, and
        // the running score is reset.
        if (count % 20 == 0) {
          info.append(String.format(" %8d %8d |",
            (int) runningScore, (int) score));
          runningScore = 0.0;
        }
        if (probabilities.containsKey(ngram)) {
          text.append(ngram).append(' ');
        }
      }
    }

    // The bounds are per character of filtered input, not per n-gram. With 100 characters and a
    // default of -6.91, max ≈ -69.3 and min ≈ -691, so a raw score of -300 gives (391)/(621.7) ≈
    // 0.629. A score equal to min maps to 0 and one equal to max maps to 1.
    double max = Math.log(0.5) * filteredInput.length();
    double min = probabilities.defaultValue()
                 * filteredInput.length();
    double result = (score - min) / (max - min);
    log.debug(String.format(
      "================================================================================================ \n" +
      "|%s: k %1d, max %5.4f, min %5.4f, raw %5.4f, default %5.4f, result %8.7f|\n" +
      "================================================================================================",
      isoCode, k, max, min, score, probabilities.defaultValue(), result));
    return result;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .addValue(isoCode)
                      .add("sampleLength", sampleLength)
                      .add("# of probabilities", probabilities.size())
                      .toString();
  }
}
