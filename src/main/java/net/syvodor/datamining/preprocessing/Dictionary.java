package net.syvodor.datamining.preprocessing;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import net.syvodor.datamining.io.BinaryChunk;

/**
 * The vocabulary learned with a model: each word's index is its position in the "dict" chunk.
 */
public class Dictionary {

  /**
   * Empty until fromChunk, so every lookup gives null before then.
   */
  private ImmutableMap<String, Integer> indexes = ImmutableMap.of();

  /**
   * Reads the "dict" chunk: an I32 count, then that many words.
   */
  public Dictionary fromChunk(BinaryChunk chunk) throws IOException {
    BinaryChunk dictChunk = chunk.readChunk("dict");
    int count = dictChunk.readI32();
    ImmutableMap.Builder<String, Integer> builder = ImmutableMap.builder();
    for (int i = 0; i < count; i++) {
      // Index i is the word's position in the chunk. A repeated word makes build() throw
      // IllegalArgumentException.
      builder.put(dictChunk.readString(), i);
    }
    indexes = builder.build();
    return this;
  }

  /**
   * The word's index, or null for a word the model does not know.
   */
  public Integer indexOf(String word) {
    return indexes.get(word);
  }
}
