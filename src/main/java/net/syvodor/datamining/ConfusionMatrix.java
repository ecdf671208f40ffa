/*
 * Collects classification outcomes and turns them into a confusion matrix with per-category
 * precision, recall and F-measure. Each outcome holds an actual label, a detected label, a file
 * name and a confidence. addResult appends entries and registers both labels as categories in a
 * sorted map that also holds per-category confidence thresholds; the label "0" is always present
 * and acts as the negative class. calculateResult builds a ConfusionMatrixResult, whose
 * constructor bins entries by (actual, resulting) pair through calculateMatrix and derives all
 * counts and scores once. printMatrix then renders those scores as a text table, and results added
 * later do not change a result already built.
 */
package net.syvodor.datamining;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.syvodor.datamining.util.Pair;

import static com.google.common.base.Strings.padEnd;
import static com.google.common.base.Strings.padStart;
import static java.lang.Math.max;

public class ConfusionMatrix {
    private final Collection<Entry> classificationResults = Lists.newArrayList();
    /**
     * Keyed by category label; the sorted key set is the category list and fixes row and column
     * order everywhere. Each value is the confidence a detection of that category must reach to be
     * kept, and every key added in this class gets 0.
     */
    private final TreeMap<String,Double> minConfidences = Maps.newTreeMap();

    private int instances = 0;
    private int positiveInstances = 0;
    private int negativeInstances = 0;

    public ConfusionMatrix() {
        // Seeds the negative class so it is a category, and so a row and column, even when no
        // result uses it.
        minConfidences.put("0", 0d);
    }

    public double getMinConfidence(String category) {
        Double minConfidence = minConfidences.get(category);
        // Categories without an entry fall back to a threshold of 0.
        return minConfidence == null ? 0d : minConfidence;
    }

    public void addResult(String actualClass, String detectedClass, String filename, double confidence) {
        classificationResults.add(new Entry(actualClass, detectedClass, filename, confidence));
        instances++;
        // Only the literal class "0" counts as negative; every other label counts as a positive
        // instance. Labels must not be null: categories are sorted by their natural order.
        if ("0".equals(actualClass)) {
            negativeInstances++;
        } else {
            positiveInstances++;
        }

        // Registering both labels keeps the matrix square: every label seen on either axis becomes
        // both a row and a column.
        if (!minConfidences.containsKey(actualClass)) {
            minConfidences.put(actualClass, 0d);
        }
        if (!minConfidences.containsKey(detectedClass)) {
            minConfidences.put(detectedClass, 0d);
        }
    }

    public Collection<String> getCategories() {
        return Collections.unmodifiableSet(minConfidences.keySet());
    }

    public Collection<String> getPositiveCategories() {
        // A fresh sorted copy, so removing "0" leaves the shared category set untouched.
        TreeSet<String> result = new TreeSet<>(getCategories());
        result.remove("0");
        return result;
    }

    /**
     * Groups entries into cells keyed by (actual class, resulting class). A detection below its
     * category threshold goes to the "0" column instead of its detected class; with threshold 0, a
     * confidence of -0.2 for "cat" lands in "0". Cells with no entries are absent, and get returns
     * an empty list for them, so callers can read any pair.
     */
    ArrayListMultimap<Pair<String, String>, Entry> calculateMatrix() {
        ArrayListMultimap<Pair<String, String>, Entry> result = ArrayListMultimap.create();
        for (Entry entry : classificationResults) {
            String resultingClass;

            if (entry.confidence >= getMinConfidence(entry.detectedClass)) {
                resultingClass = entry.detectedClass;
            } else {
                resultingClass = "0";
            }
            result.put(Pair.of(entry.actualClass, resultingClass), entry);
        }
        return result;
    }

    /**
     * Sums the row over every registered category, giving how many entries actually belong to
     * originalCategory.
     */
    private int rowSum(ArrayListMultimap<Pair<String, String>, Entry> matrixData, String originalCategory) {
        int sum = 0;
        for (String detectedCategory : getCategories()) {
            sum += matrixData.get(Pair.of(originalCategory, detectedCategory)).size();
        }
        return sum;
    }

    /**
     * Counts entries whose resulting class is detectedCategory, across all actual categories.
     */
    public int columnSum(ArrayListMultimap<Pair<String, String>, Entry> matrixData, String detectedCategory) {
        int sum = 0;
        for (String originalCategory : getCategories()) {
            sum += matrixData.get(Pair.of(originalCategory, detectedCategory)).size();
        }
        return sum;
    }

    /**
     * Diagonal cell over column total; a category that is never output yields 0 instead of
     * dividing by zero. For example, 3 correct out of 4 detections gives 0.75.
     */
    private double calculatePrecision(ArrayListMultimap<Pair<String, String>, Entry> matrixData, String category) {
        double correct = matrixData.get(Pair.of(category, category)).size();
        double total = columnSum(matrixData, category);

        return total != 0 ? correct / total : 0d;
    }

    /**
     * Diagonal cell over row total: the share of the category's true entries that ended in its own
     * column, with 0 for an empty row.
     */
    private double calculateRecall(ArrayListMultimap<Pair<String, String>, Entry> matrixData, String category) {
        double correct = matrixData.get(Pair.of(category, category)).size();
        double total = rowSum(matrixData, category);

        return total != 0 ? correct / total : 0d;
    }

    /**
     * Weighted harmonic mean of precision and recall, where beta above 1 weighs recall more. With
     * beta 1, precision 0.5 and recall 1.0 this is 2 * 0.5 / 1.5 = 0.667; precision and recall
     * both zero give 0.
     */
    public static double calculateFMeasure(double beta, double precision, double recall) {
        double betaSq = beta * beta;
        return (precision + recall) != 0d ? (1 + betaSq) * (precision * recall) / (betaSq * precision + recall) : 0d;
    }

    public ConfusionMatrixResult calculateResult(double beta) {
        return new ConfusionMatrixResult(this, beta);
    }

    /**
     * Converts integers to base-26 string representations
     */
    public static String int2str26(int num) {
        // Bijective base 26, as in spreadsheet column names: subtracting 1 after each division
        // maps 25 to "z", 26 to "aa" and 27 to "ab". Digits come out least significant first,
        // hence the reverse.
        StringBuilder sb = new StringBuilder();
        int i = num;
        do {
            sb.append((char)(i % 26 + 'a'));
            i = i / 26 - 1;
        } while (i >= 0);
        return sb.reverse().toString();
    }

    /**
     * Snapshot of the scores for one beta; every field is computed in the constructor from a
     * matrix built at that moment.
     */
    public static class ConfusionMatrixResult {
        public final Collection<String> categories;

        public final ArrayListMultimap<Pair<String, String>, Entry> matrixData;
        public final int instances;
        public final int positiveInstances;
        public final int negativeInstances;

        public final int truePositives;
        public final int falseNegatives;
        public final int falsePositives;

        public final double truePositivesPercent;
        public final double falseNegativesPercent;
        public final double falsePositivesPercent;

        public final Map<String, Double> precision;
        public final double avgPrecision;

        public final Map<String, Double> recall;

        public final Map<String, Double> fMeasure;
        public final double avgFMeasure;

        public final double beta;

        ConfusionMatrixResult(ConfusionMatrix m, double beta) {
            this.categories = ImmutableList.copyOf(m.getCategories());
            this.matrixData = m.calculateMatrix();

            this.instances = m.instances;
            this.positiveInstances = m.positiveInstances;
            this.negativeInstances = m.negativeInstances;

            int truePositivesCount = 0;
            int falseNegativesCount = 0;
            // True positives are diagonal hits of non-negative categories. False negatives are
            // positive entries that ended in the "0" column, including those moved there by a
            // threshold.
            for (String category : m.getPositiveCategories()) {
                truePositivesCount += this.matrixData.get(Pair.of(category, category)).size();
                falseNegativesCount += this.matrixData.get(Pair.of(category, "0")).size();
            }
            this.truePositives = truePositivesCount;
            this.falseNegatives = falseNegativesCount;

            // False positives are entries output as a positive category other than their actual
            // one, which covers actual "0" entries as well as confusions between two positive
            // categories. An actual "cat" detected as "dog" counts here, while "cat" ending in "0"
            // counts only as a false negative.
            int falsePositivesCount = 0;
            for (String correctCategory : categories) {
                for (String detectedCategory : m.getPositiveCategories()) {
                    if (!correctCategory.equals(detectedCategory)) {
                        falsePositivesCount += this.matrixData.get(Pair.of(correctCategory, detectedCategory)).size();
                    }
                }
            }
            this.falsePositives = falsePositivesCount;

            // True positive and false negative rates are relative to positive instances and the
            // false positive rate to all instances; an empty denominator gives 0.
            if (this.positiveInstances == 0) {
                this.truePositivesPercent = 0d;
                this.falseNegativesPercent = 0d;
            } else {
                this.truePositivesPercent = 100d * this.truePositives / positiveInstances;
                this.falseNegativesPercent = 100d * this.falseNegatives / positiveInstances;
            }
            
            if (this.instances == 0) {
                this.falsePositivesPercent = 0d;
            } else {
                this.falsePositivesPercent = 100d * this.falsePositives / this.instances;
            }

            ImmutableMap.Builder<String, Double> precisionBuilder = ImmutableMap.builder();
            ImmutableMap.Builder<String, Double> recallBuilder = ImmutableMap.builder();
            ImmutableMap.Builder<String, Double> fMeasureBuilder = ImmutableMap.builder();

            double precisionSum = 0d;
            double fMeasureSum = 0d;
            // Averages are unweighted means over all categories, the "0" class included, so a
            // small category weighs as much as a large one.
            for (String c : categories) {
                double p = m.calculatePrecision(matrixData, c);
                double r = m.calculateRecall(matrixData, c);
                double f = calculateFMeasure(beta, p, r);

                precisionSum += p;
                fMeasureSum += f;

                precisionBuilder.put(c, p);
                recallBuilder.put(c, r);
                fMeasureBuilder.put(c, f);
            }

            this.precision = precisionBuilder.build();
            this.avgPrecision = precisionSum / (precision.size() > 0 ? precision.size() : 1);
            this.recall = recallBuilder.build();
            this.fMeasure = fMeasureBuilder.build();
            this.avgFMeasure = fMeasureSum / (fMeasure.size() > 0 ? fMeasure.size() : 1);

            this.beta = beta;
        }

        public String printMatrix() {
            return printMatrix(false);
        }

        /**
         * Rows are actual categories and columns are resulting categories, with recall at each row
         * end and precision and F-measure below the columns. Without full labels, columns are
         * headed by letter indexes from int2str26, and each row label is prefixed with its index.
         */
        public String printMatrix(boolean useFullLabels) {
            StringBuilder b = new StringBuilder();

            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
            df.setMinimumFractionDigits(3);
            df.setMaximumFractionDigits(3);
            DecimalFormat percent = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
            percent.setMinimumFractionDigits(2);
            percent.setMaximumFractionDigits(2);

            // Columns are at least 5 wide, widened to fit the largest cell count, plus one for
            // spacing.
            int columnWidth = 5;
            for (Pair<String, String> pair : matrixData.keys()) {
                columnWidth = max(columnWidth, Integer.toString(matrixData.get(pair).size()).length());
            }
            columnWidth++;
            int categoryWidth = 0;
            for (String s : categories) {
                categoryWidth = max(categoryWidth, s.length());
                if (useFullLabels) {
                    // Full labels head the columns, so each column is as wide as the longest one.
                    columnWidth = max(columnWidth, s.length() + 1);
                }
            }
            categoryWidth = max(categoryWidth, "category↓ classified as→".length());

            if (useFullLabels) {
                b.append(padStart("category↓ classified as→", categoryWidth, ' '));
                for (String c : categories) {
                    b.append(padStart(c, columnWidth, ' ')).append(' ');
                }
            } else {
                // The extra 3 leaves room for an index prefix such as "a: " in the row labels.
                b.append(padStart("category↓ classified as→", categoryWidth+3, ' '));
                for (int c = 0; c < categories.size(); c++) {
                    b.append(padStart("" + int2str26(c), columnWidth, ' ')).append(' ');
                }
            }
            b.append(" | recall\n");

            int c = 0;
            for (String correctCategory : categories) {
                if (useFullLabels) {
                    b.append(padEnd(correctCategory, categoryWidth, ' '));
                } else {
                    b.append(padEnd(int2str26(c) + ": " + correctCategory, categoryWidth+3, ' '));
                }
                for (String detectedCategory : categories) {
                    int size = matrixData.get(Pair.of(correctCategory, detectedCategory)).size();
                    // Empty cells print blank instead of 0, so the filled cells stand out.
                    b.append(padStart(size == 0 ? " " : "" + size, columnWidth, ' ')).append(' ');
                }
                b.append(" | ").append(df.format(recall.get(correctCategory))).append('\n');
                c++;
            }
            b.append('\n');
            b.append(padStart("precision:", categoryWidth, ' ')).append("   ");
            for (String detectedCategory : categories) {
                b.append(padStart(df.format(precision.get(detectedCategory)), columnWidth, ' ')).append(' ');
            }
            b.append(" ⌀ " + df.format(avgPrecision));
            b.append("\n");
            b.append(padStart("f-Measure (β=" + df.format(beta) + "):", categoryWidth, ' ')).append("   ");
            for (String detectedCategory : categories) {
                b.append(padStart(df.format(fMeasure.get(detectedCategory)), columnWidth, ' ')).append(' ');
            }
            b.append(" ⌀ " + df.format(avgFMeasure));
            b.append("\n\n");

            // Counts are padded to 7 characters and percentages to 6, so the summary lines align.
            b.append("Total Sum       ").append(padStart("" + instances, 7, ' ')).append('\n')
                    .append("True Positives  ").append(padStart("" + truePositives, 7, ' ')).append("  ").append(padStart(percent.format(truePositivesPercent), 6, ' ')).append("%\n")
                    .append("False Negatives ").append(padStart("" + falseNegatives, 7, ' ')).append("  ").append(padStart(percent.format(falseNegativesPercent), 6, ' ')).append("%\n")
                    .append("False Positives ").append(padStart("" + falsePositives, 7, ' ')).append("  ").append(padStart(percent.format(falsePositivesPercent), 6, ' ')).append("%\n");
            return b.toString();
        }
    }

    /**
     * One classification outcome as passed to addResult; calculateMatrix reads its fields to place
     * it in a cell.
     */
    public static class Entry {
        final String actualClass;
        final String detectedClass;
        final String filename;
        final double confidence;

        public Entry(String actualClass, String detectedClass, String filename, double confidence) {
            this.actualClass = actualClass;
            this.detectedClass = detectedClass;
            this.filename = filename;
            this.confidence = confidence;
        }

        @Override
        public String toString() {
            // The confidence prints with three decimals and a leading space when not negative,
            // followed by the file name.
            return MoreObjects.toStringHelper(this)
                    .add("actual", actualClass)
                    .add("detected", detectedClass)
                    .addValue(String.format("% 4.3f", confidence))
                    .addValue(filename)
                    .toString();
        }
    }
}
