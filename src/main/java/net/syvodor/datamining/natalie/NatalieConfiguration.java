/*
 * Reads the preprocessing settings and then the classifier settings. Both read sub-chunks in
 * sequence from the same cursor, so this order must match the order in the file.
 */
package net.syvodor.datamining.natalie;

import com.beust.jcommander.ParametersDelegate;
import com.google.common.base.MoreObjects;

import java.io.IOException;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.preprocessing.BagOfWordsFactory;

/**
 * The settings of a document model: preprocessing, then the classifier settings.
 */
public class NatalieConfiguration {

  /**
   * ParametersDelegate makes JCommander fill the nested object's own parameters from the command
   * line as well.
   */
  @ParametersDelegate
  public final BagOfWordsFactory preprocessing = new BagOfWordsFactory();

  @ParametersDelegate
  public final Natalie natalie = new Natalie();

  public NatalieConfiguration fromChunk(BinaryChunk chunk) throws IOException {
    preprocessing.fromChunk(chunk);
    natalie.fromChunk(chunk);
    return this;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .addValue(preprocessing)
                      .addValue(natalie)
                      .toString();
  }
}
