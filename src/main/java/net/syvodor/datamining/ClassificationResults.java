package net.syvodor.datamining;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.syvodor.datamining.util.Collections2;
import net.syvodor.datamining.util.Pair;

/**
 * Scores of one input against several categories.
 */
public final class ClassificationResults {

  /**
   * Ascending. byScoreDesc reverses it.
   */
  private static final Comparator<ClassificationResult> byScore = new Comparator<ClassificationResult>() {
    @Override
    public int compare(ClassificationResult a, ClassificationResult b) {
      return Double.compare(a.score, b.score);
    }
  };

  private ClassificationResults() {
  }

  public static class ClassificationResult {
    public final Pair<String, String> categoryKey;
    public final double score;

    public ClassificationResult(Pair<String, String> categoryKey, double score) {
      this.categoryKey = categoryKey;
      this.score = score;
    }
  }

  /**
   * Sorted by descending score; equal scores keep their order.
   */
  public static List<ClassificationResult> byScoreDesc(Collection<ClassificationResult> results) {
    return Collections2.sort(results, Collections2.reverse(byScore));
  }

  /**
   * How many times the winner's score the runner-up's is, for results sorted by descending score.
   */
  public static double winnerBySecond(List<ClassificationResult> sortedDesc) {
    // Needs at least two results. For 0.8 and 0.4 it gives 2.0. A runner-up of 0 gives infinity,
    // or NaN when both are 0.
    return sortedDesc.get(0).score / sortedDesc.get(1).score;
  }
}
