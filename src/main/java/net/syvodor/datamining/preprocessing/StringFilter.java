/*
 * Normalises text using two flags that come from the command line or from a model's "fltr" chunk.
 * Once fromChunk has run, the model's flags replace the command-line values.
 */
package net.syvodor.datamining.preprocessing;

import com.beust.jcommander.Parameter;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Set;

import net.syvodor.datamining.io.BinaryChunk;

/**
 * Normalises raw text: optionally lower-cased and reduced to letters, with every run of other
 * characters and white space turned into one space.
 */
public class StringFilter {

  /**
   * arity = 1 makes the option take an explicit true or false, which is needed to switch off an
   * option that defaults to true.
   */
  @Parameter(names = "-lowerCase", arity = 1, description = "Whether to lower-case the text")
  private boolean lowerCase = true;

  @Parameter(names = "-lettersOnly", arity = 1, description = "Whether to replace everything but letters with spaces")
  private boolean lettersOnly = true;

  /**
   * Reads the "fltr" chunk: flags, 1 for lower case, 2 for letters only.
   */
  public StringFilter fromChunk(BinaryChunk chunk) throws IOException {
    Set<Long> flags = chunk.readChunk("fltr").readFlags64();
    // A bit missing from the chunk turns the option off, whatever the default was.
    lowerCase = flags.contains(1L);
    lettersOnly = flags.contains(2L);
    return this;
  }

  public String filterString(String input) {
    String text = lowerCase ? input.toLowerCase() : input;
    StringBuilder result = new StringBuilder(text.length());
    // Starts as true so that leading separators produce no space.
    boolean space = true;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c) || (lettersOnly && !Character.isLetter(c))) {
        if (!space) {
          result.append(' ');
          space = true;
        }
      } else {
        result.append(c);
        space = false;
      }
    }
    int end = result.length();
    // A trailing separator leaves one space at the end, which is cut here. Example: " Ab-c " with
    // both flags gives "ab c ", then "ab c".
    return space && end > 0 ? result.substring(0, end - 1) : result.toString();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("lowerCase", lowerCase)
                      .add("lettersOnly", lettersOnly)
                      .toString();
  }
}
