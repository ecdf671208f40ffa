/*
 * Turns one document's per-category scores into one decision. buildNatalieScores sorts the raw
 * scores, takes the top entry, and fetches the minimum confidence from that category's classifier.
 * The constructor then fixes finalResult from the score and that threshold.
 */
package net.syvodor.datamining;

import java.util.List;
import java.util.Map;

import net.syvodor.datamining.natalie.BinaryDmnbClassifier;
import net.syvodor.datamining.preprocessing.WordVector;
import net.syvodor.datamining.util.Pair;

/**
 * The scores of every binary classifier for one document, and the category they choose: the best
 * scoring category wins when its confidence reaches that classifier's minimum confidence,
 * otherwise the result is "0".
 */
public class AggregatedClassificationResults {

  public final String originalFilename;
  public final List<ClassificationResults.ClassificationResult> rawScores;
  /**
   * Only the category part (fst) of the winning key; the subcategory is dropped.
   */
  public final String bestResult;
  public final double confidence;
  public final double minConfidence;
  public final String finalResult;

  private AggregatedClassificationResults(String originalFilename,
                                          List<ClassificationResults.ClassificationResult> rawScores,
                                          String bestResult, double confidence, double minConfidence) {
    this.originalFilename = originalFilename;
    this.rawScores = rawScores;
    this.bestResult = bestResult;
    this.confidence = confidence;
    this.minConfidence = minConfidence;
    // Example: a best score of 0.72 against a minimum of 0.8 gives "0"; a score of exactly 0.8
    // passes because the test is >=.
    this.finalResult = confidence >= minConfidence ? bestResult : "0";
  }

  /**
   * classifiers must hold the winning key, or reading minConfidence from the missing entry throws.
   */
  public static AggregatedClassificationResults buildNatalieScores(
    WordVector vector, List<ClassificationResults.ClassificationResult> rawScores,
    Map<Pair<String, String>, BinaryDmnbClassifier> classifiers) {
    // rawScores must not be empty. Ties keep input order, so the first of equal scores wins.
    ClassificationResults.ClassificationResult best = ClassificationResults.byScoreDesc(rawScores).get(0);
    return new AggregatedClassificationResults(vector.originalFilename, rawScores, best.categoryKey.fst,
                                               best.score, classifiers.get(best.categoryKey).minConfidence);
  }
}
