package net.syvodor.datamining.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The ISO 15924 script codes that the bundled Scripts.txt and langToScript.csv use. Qaaa (private
 * use) stands for the combined CJK scripts.
 */
public enum Iso15924 {
  /**
   * The constant names are the codes looked up in codeToIso15924, so renaming one changes which
   * code it answers to.
   */
  Arab, Latn, Cyrl, Hang, Deva, Hira, Kana, Hani, Hans, Hant, Qaaa, Zinh, Zyyy, Zzzz;

  public static final Map<String, Iso15924> codeToIso15924;

  static {
    ImmutableMap.Builder<String, Iso15924> builder = ImmutableMap.builder();
    for (Iso15924 script : values()) {
      // Keys are the exact constant names, so "Latn" is found and "latn" is not.
      builder.put(script.name(), script);
    }
    codeToIso15924 = builder.build();
  }
}
