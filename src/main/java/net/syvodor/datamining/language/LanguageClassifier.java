/*
 * Detects the language of text with per-language Markov n-gram classifiers loaded from a binary
 * file. readClassifiers checks and parses the chunked file into a LanguageLearningResult.
 * classifySorted filters the input with that result's configured filter, scores it against each
 * classifier and returns the scores highest first. classify reduces that list to one ISO code or
 * UNDEFINED_LANGUAGE, and classifyFile first reads a file as UTF-8. main loads the classifiers
 * named on the command line, classifies every text-like file under the given paths and logs how
 * often each code came out.
 */
package net.syvodor.datamining.language;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.syvodor.datamining.ClassificationResults;
import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.io.ClassifyingParams;
import net.syvodor.datamining.io.IO;
import net.syvodor.datamining.io.InfoChunkData;
import net.syvodor.datamining.util.Pair;

import org.apache.log4j.Logger;

public class LanguageClassifier implements Serializable {

  /**
   * Returned by classify when there is no runner-up or the winner is uncertain; the short-input
   * placeholder from classifySorted is labelled "und", which is a different value.
   */
  public static final String UNDEFINED_LANGUAGE = "0";

  private static final Logger log = Logger.getLogger(LanguageClassifier.class);

  public static LanguageLearningResult readClassifiers(File binFile)
    throws IOException {
    // Checking up front makes a directory or missing path fail with an explicit message rather
    // than at open time.
    if (!binFile.isFile()) {
      throw new IOException("Not a file: '" + binFile + "'");
    }
    InputStream in = new BufferedInputStream(new FileInputStream(binFile));
    BinaryChunk chunk;
    // The whole chunk is read before the stream is closed, and the finally block closes it even
    // when reading throws.
    try {
      chunk = IO.readBinaryChunk(in, "doo\u001a");
    } finally {
      in.close();
    }
    // The info data is checked against fixed expected values and the "markov  " tag before
    // anything else is parsed; here its value is only logged.
    InfoChunkData infoChunkData =
      new InfoChunkData().fromChunk(chunk).assertValidity(7, 2, "markov  ");
    log.info("'" + binFile + "' contains language classification data with " +
             "info " + infoChunkData + ".");
    // Parsed from the same chunk after the info data has been read from it.
    return new LanguageLearningResult().fromChunk(chunk);
  }

  public static String classifyFile(LanguageLearningResult learningResult,
                                    File file) throws IOException {
    log.debug(file);
    String input = Files.toString(file, Charsets.UTF_8);
    return classify(learningResult, input);
  }

  public static String classify(LanguageLearningResult learningResult,
                                String input) throws IOException {
    List<ClassificationResults.ClassificationResult>
      sortedResults = classifySorted(learningResult, input);

    // With fewer than two entries there is no second score to compare against. This covers the
    // single "und" placeholder that classifySorted returns for short input, and also a learning
    // result with zero or one classifier.
    if (sortedResults.size() < 2) {
      return UNDEFINED_LANGUAGE;
    }

    // The ratio comes from the top two sorted entries and is only compared against 1.5 below.
    double ratio = ClassificationResults.winnerBySecond(sortedResults);

    if (log.isTraceEnabled()) {
      for (ClassificationResults.ClassificationResult r : sortedResults) {
        log.trace(String.format("%s: %5.4f", r.categoryKey.fst, r.score));
      }
    }

    String first = sortedResults.get(0).categoryKey.fst;
    String second = sortedResults.get(1).categoryKey.fst;
    log.debug(String.format("1st: %s, 2nd: %s, Ratio: %4.3f, text length: %d",
                            first, second, ratio, input.length()));
    // A winner of "deu" or "eng" is accepted whatever the ratio; any other winner needs a ratio of
    // at least 1.5. For example, a ratio of 1.4 with "fra" first gives UNDEFINED_LANGUAGE, while
    // 1.4 with "eng" first returns "eng".
    if (!"deu".equals(first) && !"eng".equals(first) && ratio < 1.5) {
      log.debug("Result: und, ratio too small (uncertain)");
      log.debug("");
      return UNDEFINED_LANGUAGE;
    } else {
      log.debug("Result: " + sortedResults.get(0).categoryKey.fst);
      log.debug("");
      return sortedResults.get(0).categoryKey.fst;
    }
  }

  public static List<ClassificationResults.ClassificationResult>
  classifySorted(LanguageLearningResult learningResult, String input)
    throws IOException {

    // The input is filtered before the length check, so the 75-character minimum applies to the
    // filtered text, not the raw input.
    String filteredInput = learningResult.getMarkovConfiguration()
                                         .getFilter()
                                         .filterString(input);

    log.trace(filteredInput);

    // Short input yields one fixed-size placeholder entry with key "und" and score 0.0 instead of
    // per-language scores.
    if (filteredInput.length() < 75) {
      log.debug("Result: und, input too short.");
      log.debug("");
      return Arrays.asList(
        new ClassificationResults.ClassificationResult(
          Pair.of("und", ""), 0.0));
    } else {
      ArrayList<ClassificationResults.ClassificationResult>
        languageProbabilities =
        new ArrayList<ClassificationResults.ClassificationResult>(
          learningResult.getClassifiers().size());

      // Each classifier scores the same filtered string; the category key pairs its ISO code with
      // an empty second part.
      for (final MarkovClassifier classifier :
        learningResult.getClassifiers()) {
        languageProbabilities.add(
          new ClassificationResults.ClassificationResult(
            Pair.of(classifier.getIsoCode(), ""),
            classifier.classifyFiltered(filteredInput)));
      }
      // classify relies on this descending order when it reads entries 0 and 1.
      return ClassificationResults.byScoreDesc(languageProbabilities);
    }
  }

  /**
   * Parses the command-line parameters into ClassifyingParams, then loads the binary model they
   * name.
   */
  public static void main(String[] args) throws Exception {
    final ClassifyingParams params = new ClassifyingParams();

    IO.performJCommanderInitialization(args, Arrays.<Object>asList(params));

    LanguageLearningResult learningResult =
      readClassifiers(params.getBinaryFile());

    log.info(learningResult.getMarkovConfiguration());

    final StringBuilder classifiersString = new StringBuilder();
    classifiersString.append("Classifiers: ");
    for (final MarkovClassifier classifier : learningResult.getClassifiers()) {
      classifiersString.append(classifier.getIsoCode()).append(' ');
      log.trace(classifier);
    }
    log.info(classifiersString.toString());

    // A TreeMap keeps the result codes in key order for the final report.
    TreeMap<String, Integer> results = new TreeMap<String, Integer>();
    int filesProcessed = 0;
    for (File file : params.getFilesToClassify()) {
      for (final Pair<File, String> p : IO.listFilesRecursive(file)) {
        // Files failing mightBeText are skipped, but they still count toward filesProcessed below.
        if (IO.mightBeText(p.fst)) {
          String result = classifyFile(learningResult, p.fst);
          if (results.containsKey(result)) {
            results.put(result, results.get(result) + 1);
          } else {
            results.put(result, 1);
          }
        }
        // Progress is logged every 1000 listed files, text or not.
        if (++filesProcessed % 1000 == 0) {
          log.info(filesProcessed);
        }
      }
    }

    log.info("----------------------------------------");

    for (Map.Entry<String, Integer> resultCount : results.entrySet()) {
      log.info(resultCount.getKey() + " : " + resultCount.getValue());
    }
  }
}
