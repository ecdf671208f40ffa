/*
 * Builds a small natalie model, writes four text files into category folders, and runs
 * NatalieClassifier.main over them twice. The model has a five-word dictionary, a one-word stop
 * list and two classifiers. The folder path of each file gives its expected category. The first
 * run checks the per-document decisions in the log. The second run uses -resultFolder and checks
 * the CSV rows and the text report written there.
 */
package net.syvodor.datamining.natalie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.syvodor.datamining.ModelWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NatalieClassifierTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Words 0-1 speak for "invoice", 2-3 for "letter"; "the" is a stop word. Classifiers need a
   * confidence of 0.6.
   */
  private File model() throws IOException {
    String[] words = {"invoice", "amount", "dear", "regards", "the"};
    // The dictionary is a word count followed by the words. A word's position is its index, so
    // invoice is 0, amount 1, dear 2, regards 3 and the 4.
    ModelWriter dict = new ModelWriter().i32(words.length);
    for (String w : words) {
      dict.str(w);
    }
    // The chunks are written in the order fltr, bowf, nata, dict, csnt, and each holds fixed
    // values. csnt holds a classifier count of 2 followed by two nested dmnb chunks.
    return ModelWriter.model(7, 2, "natalie ")
      .chunk("fltr", new ModelWriter().i64(3))
      .chunk("bowf", new ModelWriter().i32(3).i32(-1).i32(1).str("the"))
      .chunk("nata", new ModelWriter().i64(0).i32(3).i32(10).i32(1).dbl(0.25))
      .chunk("dict", dict)
      .chunk("csnt", new ModelWriter().i32(2)
        .chunk("dmnb", classifier("invoice", 8, 0))
        .chunk("dmnb", classifier("letter", 0, 8)))
      .writeTo(tmp.newFile("natalie.bin"));
  }

  private static ModelWriter classifier(String category, double invoiceWords, double letterWords) throws IOException {
    // Each classifier stores its category, an empty string, the confidence 0.6, the value 0.5, two
    // i64 16s and then 4 entries. Each entry is a dictionary index followed by two doubles. Words
    // 0 and 1 get (invoiceWords, letterWords) and words 2 and 3 get them swapped. So the invoice
    // classifier built with (8, 0) stores 8, 0 for invoice and amount and 0, 8 for dear and
    // regards; the stop word at index 4 gets no entry.
    return new ModelWriter().str(category).str("").dbl(0.6).dbl(0.5).i64(16).i64(16).i32(4)
      .i32(0).dbl(invoiceWords).dbl(letterWords)
      .i32(1).dbl(invoiceWords).dbl(letterWords)
      .i32(2).dbl(letterWords).dbl(invoiceWords)
      .i32(3).dbl(letterWords).dbl(invoiceWords);
  }

  private void write(File root, String path, String text) throws IOException {
    File f = new File(root, path);
    // Creates the parent folders for nested paths such as letter/private.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void classifiesDocumentsAndEvaluatesACategoryTree() throws Exception {
    File model = model();
    File docs = tmp.newFolder("docs");
    write(docs, "invoice/a.txt", "Invoice: the amount is 12 EUR.");
    write(docs, "letter/private/b.txt", "Dear John, kind regards.");
    write(docs, "letter/c.txt", "The invoice amount!");
    write(docs, "invoice/d.txt", "Nothing known here.");

    String log = ModelWriter.log(() -> NatalieClassifier.main(new String[] {"-binary", model.getPath(), docs.getPath()}));
    // The log prints numbers with decimal commas, while the CSV below uses a decimal point.
    assertTrue(log, log.contains("# invoice/a.txt\nHighest ranking category: invoice minConfidence = 0,600000"));
    assertTrue(log, log.contains("# letter/private/b.txt\nHighest ranking category: letter"));
    // d.txt contains no dictionary word. The best category, invoice, reaches only 0.5, below its
    // minimum of 0.6, so the winning category is 0.
    assertTrue(log, log.contains("# invoice/d.txt\nHighest ranking category: invoice minConfidence = 0,600000, "
                                 + "confidence: 0,500000\nWinning category: 0\n"));

    File out = new File(tmp.getRoot(), "out");
    NatalieClassifier.main(new String[] {"-binary", model.getPath(), "-resultFolder", out.getPath(), docs.getPath()});
    List<String> csv = Files.readAllLines(new File(out, "natalie.csv").toPath());
    // Each row holds the path, the expected category from the folder, the predicted category and
    // the confidence. c.txt lies under letter but contains invoice words, so it is predicted as
    // invoice.
    assertEquals("invoice/a.txt;invoice;invoice;0.987805", csv.get(1));
    assertEquals("letter/c.txt;letter;invoice;0.987805", csv.get(3));
    String report = new String(Files.readAllBytes(new File(out, "natalie.txt").toPath()), StandardCharsets.UTF_8);
    assertTrue(report, report.startsWith("NatalieConfiguration{BagOfWordsFactory{"));
    assertTrue(report, report.contains("b: invoice                      1      1         | 0.500\n"));
    // The report must show 2 true positives at 50.00%.
    assertTrue(report, report.contains("True Positives        2   50.00%\n"));
  }
}
