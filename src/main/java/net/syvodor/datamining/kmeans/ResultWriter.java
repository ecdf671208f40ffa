package net.syvodor.datamining.kmeans;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.syvodor.datamining.AggregatedClassificationResults;
import net.syvodor.datamining.ConfusionMatrix;

/**
 * Evaluates classification results whose file names start with the correct category
 * ("category/[subcategory/]file") and writes the evaluation into a folder.
 */
public class ResultWriter {

  private final ImmutableList<AggregatedClassificationResults> results;
  private final String configurationDescription;
  private final double beta;

  public ResultWriter(ImmutableList<AggregatedClassificationResults> results, String configurationDescription,
                      double beta) {
    this.results = results;
    this.configurationDescription = configurationDescription;
    this.beta = beta;
  }

  /**
   * Writes NAME.txt (the configuration and the confusion matrix with precision, recall and
   * F-measure per category) and NAME.csv (one line per document).
   */
  public void writeStratifiedResult(File folder, String name) throws IOException {
    ConfusionMatrix matrix = new ConfusionMatrix();
    List<String> csv = new ArrayList<String>();
    csv.add("file;category;detected;confidence");
    for (AggregatedClassificationResults r : results) {
      // The category is the text before the first '/'. A name without '/' makes substring throw
      // StringIndexOutOfBoundsException.
      String actual = r.originalFilename.substring(0, r.originalFilename.indexOf('/'));
      matrix.addResult(actual, r.finalResult, r.originalFilename, r.confidence);
      csv.add(Joiner.on(';').join(r.originalFilename, actual, r.finalResult,
                                  String.format(Locale.ENGLISH, "%.6f", r.confidence)));
    }
    // Creates the folder with any missing parents. Files.write then replaces existing files of the
    // same name.
    folder.mkdirs();
    Files.write(new File(folder, name + ".txt").toPath(),
                (configurationDescription + "\n\n" + matrix.calculateResult(beta).printMatrix())
                  .getBytes(StandardCharsets.UTF_8));
    Files.write(new File(folder, name + ".csv").toPath(), csv, StandardCharsets.UTF_8);
  }
}
