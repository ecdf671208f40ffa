package net.syvodor.datamining.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cursor over the payload of one chunk of a model file, held in memory. Values are big-endian;
 * a sub-chunk is a 4-character ASCII id, an I32 length and that many bytes of payload, and is read
 * in the order it was written.
 */
public class BinaryChunk {

  private final String id;
  /**
   * ByteBuffer reads big-endian by default, which is the order the format uses.
   */
  private final ByteBuffer data;

  BinaryChunk(String id, ByteBuffer data) {
    this.id = id;
    this.data = data;
  }

  /**
   * Reads the next sub-chunk, which must carry the given id, and moves past it.
   */
  public BinaryChunk readChunk(String expectedId) throws IOException {
    byte[] idBytes = new byte[4];
    data.get(idBytes);
    String found = new String(idBytes, StandardCharsets.US_ASCII);
    if (!found.equals(expectedId)) {
      throw new IOException("Expected chunk '" + expectedId + "' in '" + id + "', found '" + found + "'");
    }
    int length = data.getInt();
    // The slice shares the bytes from the current position. The limit stops the child at its own
    // payload. A length beyond the remaining bytes makes limit throw.
    ByteBuffer payload = data.slice();
    payload.limit(length);
    // The parent skips the whole payload, however much of it the child later reads.
    data.position(data.position() + length);
    return new BinaryChunk(found, payload);
  }

  public int readI32() {
    return data.getInt();
  }

  public long readI64() {
    return data.getLong();
  }

  public double readDouble() {
    return data.getDouble();
  }

  /**
   * An I32 byte count, then the UTF-8 bytes.
   */
  public String readString() {
    // A negative count throws NegativeArraySizeException. A count past the end throws
    // BufferUnderflowException.
    byte[] bytes = new byte[data.getInt()];
    data.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * One I64 of flags; the set holds the value of each bit that is set (1, 2, 4, ...).
   */
  public Set<Long> readFlags64() {
    long bits = data.getLong();
    Set<Long> flags = new TreeSet<Long>();
    for (int i = 0; i < 64; i++) {
      // For bits 5 the set is {1, 4}. Bit 63 yields Long.MIN_VALUE, which is negative.
      if ((bits & (1L << i)) != 0) {
        flags.add(1L << i);
      }
    }
    return flags;
  }
}
