/*
 * Holds the settings for scoring a word vector with one binary classifier per category and
 * aggregating the scores. Each field starts from a default, can be set by a JCommander option and
 * is overwritten by fromChunk when a model file is read. classify passes documentPrior to every
 * classifier in a NatalieLearningResult and hands the raw scores to
 * AggregatedClassificationResults. getLaplaceDefault supplies the value that classifier loading
 * needs.
 */
package net.syvodor.datamining.natalie;

import com.beust.jcommander.Parameter;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Set;

import net.syvodor.datamining.AggregatedClassificationResults;
import net.syvodor.datamining.ClassificationResults;
import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.preprocessing.WordVector;

import org.apache.log4j.Logger;

public class Natalie {
    private static final Logger log = Logger.getLogger(Natalie.class);

    @Parameter(names = "-iterations", description =
            "The number of times the algorithm learns on a data point. More iterations can improve " +
                    "the result to same extends, but makes learning a lot slower." +
                    "For testing, one iteration is sufficient, for live releases use three or more.")
    private int iterations = 3;

    @Parameter(names = "-subClasses", arity = 1, description =
            "Whether to use subclass information. When this is switched on, the subclasses present in the learning data " +
                    "are used to create additional classifiers. Good subclasses can improve the precision of the result. " +
                    "Should" +
                    "be turned off unless you know what you are doing.")
    private boolean subClasses = false;

    @Parameter(names = "-documentPrior", arity = 1, description =
            "Whether to use the document prior in classification. When learning, the probability of a document type occuring " +
                    "(e.g. the relative amount of invoices) is learned for each document type. If this flag is set, " +
                    "this probability is factored into the result. Only use this if the document distribution you have is realistic. " +
                    "Generally you do not want to set this flag.")
    private boolean documentPrior = false;

    @Parameter(names = "-laplaceDefault", description =
            "Assumed Dictionary size for the laplacian smoother. Normally the laplace smoothing should be determined " +
                    "by the total resulting dictionary size. However, assuming a larger dictionary size can cause the algorithm " +
                    "to learn more `eagerly` which can improve results. A good starting value is the total final " +
                    "dictionary size, larger vales might improve the result.")
    private int laplaceDefault = 15000;

    @Parameter(names = "-beta", description =
            "β value to calculate f-Measure with. β < 1 value precision over recall, " +
                    "β > 1 value recall over precision.")
    private double beta = 0.25;

    @Parameter(names = "-threadCount", description =
            "Number of threads to use for learning.")
    private int threadCount = 4;

    /**
     * Reads a "nata" sub-chunk in a fixed order: flags, iterations, laplaceDefault, threadCount,
     * beta. Values from the file replace any set from the command line.
     */
    public Natalie fromChunk(BinaryChunk chunk) throws IOException {
        final BinaryChunk natalieChunk = chunk.readChunk("nata");
        Set<Long> flags = natalieChunk.readFlags64();
        // A flag set containing 1 turns subClasses on and one containing 2 turns documentPrior on;
        // absent flags set them to false, and other members are ignored.
        subClasses = flags.contains(1L);
        documentPrior = flags.contains(2L);
        iterations = natalieChunk.readI32();
        laplaceDefault = natalieChunk.readI32();
        threadCount = natalieChunk.readI32();
        beta = natalieChunk.readDouble();
        return this;
    }

    public int getLaplaceDefault() {
        return laplaceDefault;
    }

    /**
     * Scores the vector with every classifier in learnParams.classifiers, in that map's iteration
     * order. The category-keyed raw scores, the vector and the classifiers map then go to
     * buildNatalieScores, which produces the aggregated result.
     */
    public AggregatedClassificationResults classify(NatalieLearningResult learnParams, WordVector vector) {
        final ImmutableList.Builder<ClassificationResults.ClassificationResult> results = ImmutableList.builder();
        for (final BinaryDmnbClassifier nc : learnParams.classifiers.values()) {
            // documentPrior is handed to each classifier, so one setting governs all categories.
            double score = nc.getScore(vector, documentPrior);
            results.add(new ClassificationResults.ClassificationResult(nc.categoryKey, score));
        }
        return AggregatedClassificationResults.buildNatalieScores(vector, results.build(), learnParams.classifiers);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("iterations", iterations)
                .add("subClasses?", subClasses)
                .add("documentPrior?", documentPrior)
                .add("laplaceDefault", laplaceDefault)
                .toString();
    }
}
