/*
 * Builds binary model files in memory for the classifier tests. The primitive writers append
 * big-endian values through a DataOutputStream, and str adds a UTF-8 string with a length prefix.
 * chunk embeds the finished bytes of another ModelWriter behind an id and their byte count, so
 * chunks can nest to any depth. model() starts a file with fixed magic bytes and an info chunk,
 * and writeTo dumps the buffer. log returns whatever log4j messages a block of code emits.
 */
package net.syvodor.datamining;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test helper: writes model files in the layout the README describes, and captures the log.
 */
public final class ModelWriter {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream(bytes);

  public ModelWriter i32(int v) throws IOException {
    // DataOutputStream writes big-endian, so i32(1) appends the bytes 00 00 00 01.
    out.writeInt(v);
    return this;
  }

  public ModelWriter i64(long v) throws IOException {
    out.writeLong(v);
    return this;
  }

  public ModelWriter dbl(double v) throws IOException {
    out.writeDouble(v);
    return this;
  }

  public ModelWriter str(String s) throws IOException {
    // The prefix counts bytes, not characters: "über" takes 5 bytes in UTF-8 and is written with a
    // length of 5.
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
    return this;
  }

  public ModelWriter chunk(String id, ModelWriter payload) throws IOException {
    // The id gets no length prefix, so readers rely on it being exactly four ASCII bytes; every id
    // passed in these tests has four characters.
    out.write(id.getBytes(StandardCharsets.US_ASCII));
    // The payload's size is taken at this moment, so anything written to the payload after chunk()
    // returns is not included.
    out.writeInt(payload.bytes.size());
    out.write(payload.bytes.toByteArray());
    return this;
  }

  /** Starts a model with the magic bytes and its info chunk. */
  public static ModelWriter model(int version, int layoutVersion, String type) throws IOException {
    ModelWriter m = new ModelWriter();
    m.out.write(new byte[] {0x64, 0x6F, 0x6F, 0x1A});
    // The info payload holds the version, the layout version and the type string, in that order.
    return m.chunk("info", new ModelWriter().i32(version).i32(layoutVersion).str(type));
  }

  public File writeTo(File file) throws IOException {
    Files.write(file.toPath(), bytes.toByteArray());
    return file;
  }

  /** Collects what the given code logs through log4j. */
  public static String log(ThrowingRunnable r) throws Exception {
    StringWriter w = new StringWriter();
    // "%m%n" keeps only the message and a line break, so tests can match exact lines with no
    // timestamps or levels.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), w);
    Logger.getRootLogger().addAppender(appender);
    try {
      r.run();
    } finally {
      // The appender is removed even when the code throws; otherwise it would keep collecting the
      // logs of later tests.
      Logger.getRootLogger().removeAppender(appender);
    }
    return w.toString();
  }

  public interface ThrowingRunnable {
    void run() throws Exception;
  }
}
