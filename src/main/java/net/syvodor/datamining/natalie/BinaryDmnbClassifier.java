package net.syvodor.datamining.natalie;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.preprocessing.WordVector;
import net.syvodor.datamining.util.Pair;

/**
 * A one-against-the-rest multinomial naive Bayes classifier for one category, with the word
 * frequencies learned discriminatively. Its score is the probability that a document belongs to
 * the category.
 */
public class BinaryDmnbClassifier {

  public final Pair<String, String> categoryKey;
  public final double minConfidence;
  private final double prior;
  private final double[] logRatios;
  private final double unseenLogRatio;

  private BinaryDmnbClassifier(Pair<String, String> categoryKey, double minConfidence, double prior,
                               double[] logRatios, double unseenLogRatio) {
    this.categoryKey = categoryKey;
    this.minConfidence = minConfidence;
    this.prior = prior;
    this.logRatios = logRatios;
    this.unseenLogRatio = unseenLogRatio;
  }

  /**
   * Reads one "dmnb" chunk: category, subcategory ("" for none), minimum confidence, the prior of
   * the category, the word totals in and outside it (I64 each), then an I32 count of
   * (word index, frequency in, frequency outside) entries. Frequencies are Laplace-smoothed over
   * laplaceDefault words.
   */
  public static BinaryDmnbClassifier fromChunk(BinaryChunk csntChunk, int laplaceDefault) throws IOException {
    BinaryChunk chunk = csntChunk.readChunk("dmnb");
    Pair<String, String> key = Pair.of(chunk.readString(), chunk.readString());
    double minConfidence = chunk.readDouble();
    double prior = chunk.readDouble();
    // Adding laplaceDefault to each total and 1 to each frequency below smooths the estimates, so
    // no probability is zero and no log is infinite.
    double inTotal = chunk.readI64() + laplaceDefault;
    double outTotal = chunk.readI64() + laplaceDefault;
    int count = chunk.readI32();
    int[] indexes = new int[count];
    double[] ratios = new double[count];
    int size = 0;
    for (int i = 0; i < count; i++) {
      indexes[i] = chunk.readI32();
      double in = chunk.readDouble();
      double out = chunk.readDouble();
      // Log of the word's probability inside over outside. With in 9, inTotal 100, out 1, outTotal
      // 200: log(0.1 / 0.01) = log 10 ≈ 2.303.
      ratios[i] = Math.log((in + 1) / inTotal) - Math.log((out + 1) / outTotal);
      // The array reaches the highest index read. Indexes with no entry keep the unseen ratio.
      size = Math.max(size, indexes[i] + 1);
    }
    // The same ratio with both frequencies zero.
    double unseen = Math.log(1 / inTotal) - Math.log(1 / outTotal);
    double[] logRatios = new double[size];
    Arrays.fill(logRatios, unseen);
    for (int i = 0; i < count; i++) {
      // For a repeated index, the later entry wins.
      logRatios[indexes[i]] = ratios[i];
    }
    return new BinaryDmnbClassifier(key, minConfidence, prior, logRatios, unseen);
  }

  public double getScore(WordVector vector, boolean documentPrior) {
    // Without the document prior both sides weigh equally (log 1 = 0). A prior of 0 or 1 gives
    // infinite log odds.
    double logOdds = documentPrior ? Math.log(prior / (1 - prior)) : 0;
    for (Map.Entry<Integer, Integer> e : vector.counts.entrySet()) {
      int index = e.getKey();
      // Indexes past the array fall back to the unseen ratio.
      logOdds += e.getValue() * (index < logRatios.length ? logRatios[index] : unseenLogRatio);
    }
    // The logistic function turns log odds into a probability. Log odds 0 give 0.5.
    return 1 / (1 + Math.exp(-logOdds));
  }
}
