/*
 * Command-line entry point that loads a "natalie" document model and classifies documents with it.
 * readBinary reads the chunked file and checks its info data, then reads the configuration, the
 * dictionary and a "csnt" list of classifiers in that order. main turns the input files into word
 * vectors with the configuration's preprocessing and the stored dictionary, and classifies each
 * one with configuration.natalie. It either logs each result through outputClassification or, when
 * resultFolder is set, collects the results and writes them to that folder.
 */
package net.syvodor.datamining.natalie;

import com.beust.jcommander.Parameter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

import net.syvodor.datamining.AggregatedClassificationResults;
import net.syvodor.datamining.ClassificationResults;
import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.io.ClassifyingParams;
import net.syvodor.datamining.io.IO;
import net.syvodor.datamining.io.InfoChunkData;
import net.syvodor.datamining.kmeans.ResultWriter;
import net.syvodor.datamining.preprocessing.Dictionary;
import net.syvodor.datamining.preprocessing.WordVector;
import net.syvodor.datamining.util.Pair;
import net.syvodor.datamining.util.Tuple;

import org.apache.log4j.Logger;

public class NatalieClassifier {
  private static final Logger log = Logger.getLogger(NatalieClassifier.class);

  /**
   * Left null unless the option is given; null selects per-document logging in main instead of
   * written reports.
   */
  @Parameter(names = "-resultFolder", description =
    "Folder for the classification results like html file, " +
      "csv, arff. If given, the input is expected to contain the " +
      "correct category in the path, i.e. each file must be of the form: " +
      "[category]/[optional subcategory]/[file]")
  private String resultFolder;

  public static Tuple<NatalieConfiguration, NatalieLearningResult> readBinary(File binFile) throws IOException {
    final InputStream in = new BufferedInputStream(new FileInputStream(binFile));
    final BinaryChunk chunk;
    // The whole chunk is read before the stream is closed, and the finally block closes it even
    // when reading fails.
    try {
      chunk = IO.readBinaryChunk(in, "doo\u001a");
    } finally {
      in.close();
    }

    final InfoChunkData infoChunkData =
        new InfoChunkData().fromChunk(chunk).assertValidity(7, 2, "natalie ");
    log.info("'" + binFile + "' contains document classification data with " +
        "info " + infoChunkData + ".");

    // The configuration must be read before the classifiers, because each classifier load needs
    // its laplaceDefault.
    final NatalieConfiguration configuration = new NatalieConfiguration().fromChunk(chunk);
    final Dictionary dictionary = new Dictionary().fromChunk(chunk);

    final BinaryChunk classifiersChunk = chunk.readChunk("csnt");
    final int classifiersCount = classifiersChunk.readI32();
    // Sorted by category key in natural order; Guava's builder throws at build() if two
    // classifiers share a category key.
    final ImmutableSortedMap.Builder<Pair<String, String>, BinaryDmnbClassifier> classifiers =
            ImmutableSortedMap.naturalOrder();
    for (int i = 0; i < classifiersCount; i++) {
      BinaryDmnbClassifier classifier = BinaryDmnbClassifier.fromChunk(classifiersChunk,
              configuration.natalie.getLaplaceDefault());
      classifiers.put(classifier.categoryKey, classifier);
    }

    return Tuple.of(configuration, new NatalieLearningResult(dictionary, classifiers.build()));
  }

  public static void outputClassification(final AggregatedClassificationResults result) throws IOException {
    // German locale formatting uses a comma as the decimal mark, with exactly six fraction digits,
    // so 0.5 prints as "0,500000".
    final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.GERMAN);
    df.setMinimumFractionDigits(6);
    df.setMaximumFractionDigits(6);
    log.info("Highest ranking category: " + result.bestResult +
        " minConfidence = " + df.format(result.minConfidence) + ", confidence: " +
        df.format(result.confidence));
    log.info("Winning category: " + result.finalResult);

    log.trace("Raw scores:");
    for (final ClassificationResults.ClassificationResult r : result.rawScores) {
      // Each raw score is traced as category_subcategory followed by the formatted score.
      log.trace(r.categoryKey.fst + "_" + r.categoryKey.snd + " " + df.format(r.score));
    }
  }

  public static void main(String[] args) throws Exception {
    final ClassifyingParams params = new ClassifyingParams();
    final NatalieClassifier classifierParams = new NatalieClassifier();
    IO.performJCommanderInitialization(args, Arrays.<Object>asList(params, classifierParams));

    final Tuple<NatalieConfiguration, NatalieLearningResult> binaryInput =
        readBinary(params.getBinaryFile());

    final NatalieConfiguration configuration = binaryInput.fst;
    final NatalieLearningResult learnParams = binaryInput.snd;

    log.info(configuration);

    final ImmutableList.Builder<AggregatedClassificationResults> resultBuilder =
            ImmutableList.builder();

    // Vectors are built with the dictionary read from the binary file, not one derived from the
    // input files.
    for (final WordVector wordVector : (configuration.preprocessing.getClassificationData(
      params.getFilesToClassify(), learnParams.dictionary))) {

      final AggregatedClassificationResults result =
        configuration.natalie.classify(learnParams, wordVector);

      // With a result folder set, every result is held in memory until all input has been
      // classified.
      if (classifierParams.resultFolder != null) {
        resultBuilder.add(result);
      } else {
        log.info("# " + wordVector.originalFilename);
        outputClassification(result);
      }
    }

    if (classifierParams.resultFolder != null) {
      // The report embeds the configuration's string form and is written under the result folder
      // with the "natalie" name.
      final ResultWriter writer = new ResultWriter(
              resultBuilder.build(),
              configuration.toString(),
              0.25);
      writer.writeStratifiedResult(new File(classifierParams.resultFolder), "natalie");
    }
  }
}
