package net.syvodor.datamining.io;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.syvodor.datamining.util.Pair;

public final class IO {

  private IO() {
  }

  /**
   * Checks the 4-byte magic and reads the rest of the stream as the root chunk.
   */
  public static BinaryChunk readBinaryChunk(InputStream in, String magic) throws IOException {
    // ISO-8859-1 maps each char to one byte, so a 4-character magic compares as 4 bytes.
    byte[] expected = magic.getBytes(StandardCharsets.ISO_8859_1);
    byte[] found = new byte[expected.length];
    // ByteStreams.read comes up short only at end of stream, so a file shorter than the magic
    // fails here too.
    if (ByteStreams.read(in, found, 0, found.length) != found.length || !Arrays.equals(expected, found)) {
      throw new IOException("Not a model file: wrong magic bytes");
    }
    // The whole rest of the stream is held in memory.
    return new BinaryChunk("root", ByteBuffer.wrap(ByteStreams.toByteArray(in)));
  }

  /**
   * Parses the arguments into the annotated objects; on an error prints the usage and rethrows.
   */
  public static void performJCommanderInitialization(String[] args, List<Object> objects) {
    JCommander jCommander = new JCommander(objects);
    try {
      jCommander.parse(args);
    } catch (ParameterException e) {
      jCommander.usage();
      // Rethrown after the usage text so the caller still sees the failure.
      throw e;
    }
  }

  /**
   * Every regular file under root (root itself if it is a file), in name order, each with its path
   * relative to root ("category/subcategory/file"), or its name when root is a file.
   */
  public static Iterable<Pair<File, String>> listFilesRecursive(File root) {
    List<Pair<File, String>> result = new ArrayList<Pair<File, String>>();
    if (root.isFile()) {
      result.add(Pair.of(root, root.getName()));
    } else {
      addFiles(root, "", result);
    }
    return result;
  }

  private static void addFiles(File folder, String prefix, List<Pair<File, String>> result) {
    File[] files = folder.listFiles();
    // listFiles gives null for a path that is no folder or cannot be read. Such a root yields an
    // empty list.
    if (files == null) {
      return;
    }
    // Sorting keeps the output order the same across runs and file systems.
    Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) {
        // The separator is always '/', whatever the platform, because ResultWriter splits the
        // category off at '/'.
        addFiles(f, prefix + f.getName() + "/", result);
      } else if (f.isFile()) {
        result.add(Pair.of(f, prefix + f.getName()));
      }
    }
  }

  /**
   * A file is taken for text unless its first 4 KiB hold a NUL byte.
   */
  public static boolean mightBeText(File f) throws IOException {
    byte[] head = new byte[4096];
    int n;
    try (InputStream in = new FileInputStream(f)) {
      n = ByteStreams.read(in, head, 0, head.length);
    }
    // Only the bytes actually read are checked, so an empty file counts as text.
    for (int i = 0; i < n; i++) {
      if (head[i] == 0) {
        return false;
      }
    }
    return true;
  }
}
