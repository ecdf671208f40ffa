/*
 * Holds the Markov settings: the filter applied to input text and a size value, both settable
 * through JCommander options. fromChunk replaces only size from a stored chunk and keeps the
 * current filter.
 */
package net.syvodor.datamining.language;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParametersDelegate;
import com.google.common.base.MoreObjects;

import java.io.IOException;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.preprocessing.StringFilter;

public class MarkovConfiguration {
  @Parameter(
    names = "-size",
    description = "Number of best tokens to keep when learning")
  private int size = 1000;

  @ParametersDelegate
  private StringFilter filter = new StringFilter();

  public StringFilter getFilter() {
    return filter;
  }

  public MarkovConfiguration fromChunk(BinaryChunk chunk) throws IOException {
    // the stored filter settings are read past; the current filter is kept
    new StringFilter().fromChunk(chunk);
    BinaryChunk markovChunk = chunk.readChunk("mrkv");
    markovChunk.readI32();
    // The first I32 of the "mrkv" chunk is read and discarded so that size is read from the right
    // position.
    size = markovChunk.readI32();
    return this;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .addValue(filter)
                      .add("size", size)
                      .toString();
  }
}
