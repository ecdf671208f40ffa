/*
 * Feeds five results into a ConfusionMatrix and checks the figures that calculateResult(1.0)
 * derives from them. Each result is given as actual category, predicted category, id and
 * confidence. The checks cover precision, recall and F-measure per category, plus the overall
 * counts, percentages and mean precision. The expected values show that the first argument is the
 * actual category and the second the predicted one.
 */
package net.syvodor.datamining;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfusionMatrixTest {
  @Test
  public void computesThePerCategoryAndOverallFigures() {
    ConfusionMatrix m = new ConfusionMatrix();
    m.addResult("invoice", "invoice", "a", 0.9);
    m.addResult("invoice", "letter", "b", 0.8);
    m.addResult("letter", "letter", "c", 0.9);
    // "0" is treated as a category of its own. It is predicted only once (for e, whose actual
    // category is invoice), so its precision is 0.
    m.addResult("0", "invoice", "d", 0.7);
    m.addResult("invoice", "0", "e", 0.1);
    ConfusionMatrix.ConfusionMatrixResult r = m.calculateResult(1.0);

    // Invoice is predicted for a and d and is right only for a, giving precision 1/2. It is the
    // actual category of a, b and e and is found only for a, giving recall 1/3. So F = 2 · 0.5 ·
    // (1/3) / (0.5 + 1/3) = 0.4.
    assertEquals(0.5, r.precision.get("invoice"), 1e-9);
    assertEquals(1 / 3d, r.recall.get("invoice"), 1e-9);
    assertEquals(0.4, r.fMeasure.get("invoice"), 1e-9);
    assertEquals(0.5, r.precision.get("letter"), 1e-9);
    assertEquals(1.0, r.recall.get("letter"), 1e-9);
    assertEquals(0.0, r.precision.get("0"), 1e-9);
    assertEquals(2, r.truePositives);
    assertEquals(1, r.falseNegatives);
    assertEquals(2, r.falsePositives);
    assertEquals(50.0, r.truePositivesPercent, 1e-9);
    assertEquals(40.0, r.falsePositivesPercent, 1e-9);
    // The mean of the three per-category precisions: (0.5 + 0.5 + 0.0) / 3 = 1/3.
    assertEquals(1 / 3d, r.avgPrecision, 1e-9);
    assertEquals(0.625 / 1.125, ConfusionMatrix.calculateFMeasure(0.5, 0.5, 1.0), 1e-9);
  }
}
