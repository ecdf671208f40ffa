/*
 * Reads and checks the header chunk of a model file. fromChunk consumes the next sub-chunk, which
 * must be "info", and fills the fields; assertValidity then compares them, so it must run after
 * fromChunk. toString supplies the text of the mismatch error.
 */
package net.syvodor.datamining.io;

import com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * The "info" chunk that opens every model file: format version, layout version and the kind of
 * model as an 8-character tag.
 */
public class InfoChunkData {

  private int version;
  private int layoutVersion;
  private String type;

  public InfoChunkData fromChunk(BinaryChunk chunk) throws IOException {
    // Consumes the sub-chunk from the parent's cursor, so the parent's next read starts after it.
    BinaryChunk info = chunk.readChunk("info");
    version = info.readI32();
    layoutVersion = info.readI32();
    type = info.readString();
    return this;
  }

  public InfoChunkData assertValidity(int expectedVersion, int expectedLayoutVersion, String expectedType)
    throws IOException {
    // All three must match exactly, so a newer layout version fails just as an older one does.
    if (version != expectedVersion || layoutVersion != expectedLayoutVersion || !expectedType.equals(type)) {
      throw new IOException("Expected model '" + expectedType + "' " + expectedVersion + "." + expectedLayoutVersion
                            + ", found " + this);
    }
    return this;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .addValue("'" + type + "'")
                      .add("version", version)
                      .add("layoutVersion", layoutVersion)
                      .toString();
  }
}
