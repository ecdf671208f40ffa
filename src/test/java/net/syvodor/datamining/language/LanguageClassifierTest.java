/*
 * Tests LanguageClassifier against small language models that are built inside the test. Each
 * model holds one cfmv chunk per language code. That chunk stores the log frequency of every
 * n-gram of a sample sentence, so a sample scores best against the code it was built from. The
 * tests run the command-line main over a folder tree and check the minimum text length rule. They
 * also check how ties between codes are decided, with deu and eng as exceptions, and which errors
 * come from files that are not language models.
 */
package net.syvodor.datamining.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.syvodor.datamining.ModelWriter;
import net.syvodor.datamining.NGrams;
import net.syvodor.datamining.preprocessing.StringFilter;
import net.syvodor.datamining.util.UnicodeScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguageClassifierTest {
  static final String GERMAN = "Der schnelle braune Fuchs springt über den faulen Hund und die Katze schläft "
    + "ruhig auf dem warmen Sofa, während draußen der Regen gegen die Fenster schlägt.";
  static final String FRENCH = "Le renard brun rapide saute par dessus le chien paresseux et le chat dort "
    + "tranquillement sur le canapé chaud pendant que la pluie frappe contre les fenêtres.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A language model with one classifier per (code, sample text), n-grams counted as the classifier reads them. */
  static ModelWriter languageModel(String... codesAndSamples) throws IOException {
    // The type string is eight characters, ending in two spaces, and must match exactly;
    // rejectsFilesThatAreNotLanguageModels relies on that. The final i32 is the number of cfmv
    // chunks that follow, one per code and sample pair.
    ModelWriter m = ModelWriter.model(7, 2, "markov  ")
      .chunk("fltr", new ModelWriter().i64(3))
      .chunk("mrkv", new ModelWriter().i32(0).i32(1000))
      .i32(codesAndSamples.length / 2);
    for (int i = 0; i < codesAndSamples.length; i += 2) {
      String code = codesAndSamples[i];
      // The n-gram length depends on the script that langToScript assigns to the code, so codes
      // with different scripts can use different values of k.
      int k = UnicodeScript.getNGramLength(UnicodeScript.langToScript.get(code));
      Map<String, Integer> counts = new HashMap<>();
      int total = 0;
      for (String ngram : new NGrams<>(k, new StringFilter().filterString(codesAndSamples[i + 1]))) {
        counts.merge(ngram, 1, Integer::sum);
        total++;
      }
      // Each cfmv chunk holds the code, the fixed i64 100000 and the number of entries, followed
      // by n-gram and log-frequency pairs.
      ModelWriter cfmv = new ModelWriter().str(code).i64(100000).i32(counts.size());
      for (Map.Entry<String, Integer> e : counts.entrySet()) {
        // An n-gram seen 3 times among 120 gets ln(3 / 120) = ln(0.025), about -3.69.
        cfmv.str(e.getKey()).dbl(Math.log(e.getValue() / (double) total));
      }
      m.chunk("cfmv", cfmv);
    }
    return m;
  }

  private File write(File folder, String name, byte[] content) throws IOException {
    File f = new File(folder, name);
    Files.write(f.toPath(), content);
    return f;
  }

  @Test
  public void countsTheLanguagesOfTheTextFilesInAFolder() throws Exception {
    // The tree holds a German file, a French file in a subfolder (so main must walk into
    // subfolders), a two-word text and a binary file.
    File model = languageModel("deu", GERMAN, "fra", FRENCH).writeTo(tmp.newFile("lang.bin"));
    File texts = tmp.newFolder("texts");
    write(texts, "a.txt", GERMAN.getBytes(StandardCharsets.UTF_8));
    File sub = new File(texts, "sub");
    sub.mkdir();
    write(sub, "b.txt", FRENCH.getBytes(StandardCharsets.UTF_8));
    write(texts, "c.txt", "Zu kurz.".getBytes(StandardCharsets.UTF_8));
    write(texts, "d.bin", new byte[] {1, 0, 2});

    String log = ModelWriter.log(() -> LanguageClassifier.main(
      new String[] {"-binary", model.getPath(), texts.getPath()}));

    assertTrue(log, log.contains("Classifiers: deu fra"));
    // The tree has four files, but the log must end with exactly one count each for 0, deu and
    // fra, so one file is not counted at all.
    assertTrue(log, log.endsWith("0 : 1\ndeu : 1\nfra : 1\n"));
  }

  @Test
  public void theMinimumLengthAppliesToTheFilteredText() throws Exception {
    LanguageLearningResult model = LanguageClassifier.readClassifiers(
      languageModel("deu", GERMAN, "fra", FRENCH).writeTo(tmp.newFile()));
    // The raw string has 18 + 10 · 11 = 128 characters. The test expects the length check to see
    // only the short filtered text: classifySorted ranks "und" first, and classify returns
    // UNDEFINED_LANGUAGE.
    String padded = "Der Fuchs springt " + Strings.repeat("1234567890 ", 10);
    assertEquals("und", LanguageClassifier.classifySorted(model, padded).get(0).categoryKey.fst);
    assertEquals(LanguageClassifier.UNDEFINED_LANGUAGE, LanguageClassifier.classify(model, padded));
  }

  @Test
  public void onlyGermanAndEnglishWinWithoutOneAndAHalfTimesTheRunnerUp() throws Exception {
    LanguageLearningResult tie = LanguageClassifier.readClassifiers(
      languageModel("fra", FRENCH, "ita", FRENCH).writeTo(tmp.newFile()));
    assertEquals(LanguageClassifier.UNDEFINED_LANGUAGE, LanguageClassifier.classify(tie, FRENCH));
    // With the same tie, a leading deu or eng is still returned as the winner.
    for (String exempt : new String[] {"deu", "eng"}) {
      LanguageLearningResult model = LanguageClassifier.readClassifiers(
        languageModel(exempt, FRENCH, "fra", FRENCH).writeTo(tmp.newFile()));
      assertEquals(exempt, LanguageClassifier.classify(model, FRENCH));
    }
  }

  @Test
  public void rejectsFilesThatAreNotLanguageModels() throws Exception {
    // A folder given as the model file fails with IOException.
    assertThrows(IOException.class, () -> LanguageClassifier.readClassifiers(tmp.newFolder()));
    File noMagic = tmp.newFile();
    // A four-byte file, too short for even the info chunk, is refused.
    Files.write(noMagic.toPath(), "dox\u001a".getBytes(StandardCharsets.ISO_8859_1));
    assertThrows(IOException.class, () -> LanguageClassifier.readClassifiers(noMagic));
    for (ModelWriter wrong : new ModelWriter[] {
      ModelWriter.model(7, 2, "natalie "), ModelWriter.model(6, 2, "markov  "), ModelWriter.model(7, 3, "markov  ")}) {
      File f = wrong.writeTo(tmp.newFile());
      IOException e = assertThrows(IOException.class, () -> LanguageClassifier.readClassifiers(f));
      assertTrue(e.getMessage(), e.getMessage().startsWith("Expected model 'markov  ' 7.2"));
    }
    // The header and fltr chunk are right, but mrkx stands where mrkv is expected, and the message
    // must name 'mrkv'.
    File wrongChunk = ModelWriter.model(7, 2, "markov  ").chunk("fltr", new ModelWriter().i64(3))
      .chunk("mrkx", new ModelWriter().i32(0).i32(1)).writeTo(tmp.newFile());
    IOException e = assertThrows(IOException.class, () -> LanguageClassifier.readClassifiers(wrongChunk));
    assertTrue(e.getMessage(), e.getMessage().contains("'mrkv'"));
  }
}
