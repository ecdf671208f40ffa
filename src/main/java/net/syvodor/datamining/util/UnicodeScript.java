/*
 * Loads two classpath resources once, in the static initializer, and exposes lookup tables built
 * from them. Scripts.txt lines give a hex code point range and a script code. Adjacent ranges of
 * the same script are merged and kept as three parallel arrays, and the scripts seen are collected
 * in a sorted set. langToScript.csv lines give a language code and a script code, which fill a
 * multimap from script to languages and a map from language to script. Any parse or lookup failure
 * aborts class initialization with a RuntimeException.
 */
package net.syvodor.datamining.util;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads unicode script definitions and language to script mappings and
 * pre-calculates these information.
 */
public final class UnicodeScript {

	/**
	 * Each constant is looked up by its four-letter code in Iso15924's code table, and
	 * getNGramLength compares scripts against these by reference.
	 */
	public static final Iso15924 unknown = Iso15924.codeToIso15924.get("Zzzz");
	public static final Iso15924 common = Iso15924.codeToIso15924.get("Zyyy");
	public static final Iso15924 inherit = Iso15924.codeToIso15924.get("Zinh");

	public static final Iso15924 hans = Iso15924.codeToIso15924.get("Hans");
	public static final Iso15924 hant = Iso15924.codeToIso15924.get("Hant");
	public static final Iso15924 hani = Iso15924.codeToIso15924.get("Hani");
	public static final Iso15924 hira = Iso15924.codeToIso15924.get("Hira");
	public static final Iso15924 kana = Iso15924.codeToIso15924.get("Kana");
	public static final Iso15924 hang = Iso15924.codeToIso15924.get("Hang");

	public static final Iso15924 latn = Iso15924.codeToIso15924.get("Latn");
	public static final Iso15924 cyrl = Iso15924.codeToIso15924.get("Cyrl");
	public static final Iso15924 arab = Iso15924.codeToIso15924.get("Arab");
	public static final Iso15924 deva = Iso15924.codeToIso15924.get("Deva");

	/**
	 * Used in {@link #getNGramLength(Iso15924)}.
	 */
	private static final Iso15924 cjk = Iso15924.codeToIso15924.get("Qaaa");

	/**
	 * Index k describes one merged range from startIdxs[k] to endIdxs[k], both inclusive,
	 * belonging to scripts[k]. The arrays are filled in the TreeMap's key order.
	 */
	private static final int[] startIdxs;
	private static final int[] endIdxs;
	private static final Iso15924[] scripts;

	public static final ImmutableSortedSet<Iso15924> unicodeScripts;

	public static final ImmutableMultimap<Iso15924,String> scriptToLang;
	public static final ImmutableMap<String,Iso15924> langToScript;
	
	
	static {
		TreeMap<Pair<Integer,Integer>, Iso15924> ranges = new TreeMap<Pair<Integer, Integer>, Iso15924>();
		Reader reader = new BufferedReader(new InputStreamReader(UnicodeScript.class.getClassLoader().getResourceAsStream("Scripts.txt"), Charsets.UTF_8));
		try {

			Splitter csvSplitter = Splitter.on(';');


			// State of the range being built across lines. A lastEnd of -1 means no range has been
			// started yet.
			String lastScriptId = "";
			int lastStart = -1;
			int lastEnd = -1;

			int lineCounter = 0;
			String line;
			for (String l : CharStreams.readLines(reader)) {
				line = l;
				lineCounter++;
				// Text after '#' is dropped, and lines left blank are skipped.
				int commentIdx = line.indexOf('#');
				if (commentIdx == -1) {
					// Do nothing. Line is just without comment.
				} else {
					// Just take the line up to the comment
					line = line.substring(0, commentIdx);
				}

				line = line.trim();
				if ("".equals(line)) {
					continue;
				}

				Iterator<String> fields = csvSplitter.split(line).iterator();
				int[] range = parseRange(fields.next());
				String scriptId = fields.next().trim();

				// Rejects negative bounds and reversed ranges, reporting the 1-based line number.
				if (range[0] < 0 || range[1] < 0 || range[1] < range[0]) {
					throw new RuntimeException(String.format("Invalid range [%x,%x] in line %d", range[0], range[1], lineCounter));
				}

				// Merge adjacent ranges of the same script
				if (lastEnd+1 != range[0] || !lastScriptId.equals(scriptId)) {
					// When the line is not contiguous with the pending range or names a different
					// script, the pending range is stored, if one exists yet, and a new one
					// starts. For example, 0041..005A Latn followed by 005B Latn extends the range
					// to 0041..005B, while a following 0061..007A Latn starts a new one.
					if (lastEnd != -1) {
						ranges.put(Pair.of(lastStart, lastEnd), getIso(lastScriptId, lineCounter));
					}
					lastStart = range[0];
				}
				lastEnd = range[1];
				lastScriptId = scriptId;
			}

			// Stores the range still pending after the last line.
			ranges.put(Pair.of(lastStart, lastEnd), getIso(lastScriptId, lineCounter));
		} catch (Exception e) {
			throw new RuntimeException("Cannot initialize Unicode Script data.", e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				System.err.println("Warning: error closing resource stream for Unicode data.");
				e.printStackTrace();
			}
		}

		startIdxs = new int[ranges.size()];
		endIdxs = new int[ranges.size()];
		scripts = new Iso15924[ranges.size()];

		ImmutableSortedSet.Builder<Iso15924> setBuilder = ImmutableSortedSet.naturalOrder();
		int idx = 0;
		for (Map.Entry<Pair<Integer, Integer>, Iso15924> e : ranges.entrySet()) {
			startIdxs[idx]= e.getKey().fst;
			endIdxs[idx] = e.getKey().snd;
			scripts[idx] = e.getValue();
			setBuilder.add(e.getValue());
			idx++;
		}
		unicodeScripts = setBuilder.build();
		
		//language<->script mappings
		
		Reader langReader = new BufferedReader(new InputStreamReader(UnicodeScript.class.getClassLoader().getResourceAsStream("langToScript.csv"), Charsets.UTF_8));
		try {
			
			Splitter csvSplitter = Splitter.on(';');

			ImmutableMultimap.Builder<Iso15924,String> scriptToLangBuilder = ImmutableMultimap.<Iso15924,String>builder();
			ImmutableMap.Builder<String, Iso15924> langToScriptBuilder = ImmutableMap.<String,Iso15924>builder();

			for (String l : CharStreams.readLines(langReader)) {
				String line = l.trim();
				if ("".equals(line)) {
					continue;
				}
				Iterator<String> fields = csvSplitter.split(line).iterator();
				String langCode = fields.next().trim();
				String scriptCode = fields.next().trim();
				// An unknown script code gives null, and Guava's immutable builders reject null
				// values, so the failure surfaces as the wrapped RuntimeException below. A
				// language code listed twice also makes build() throw.
				Iso15924 script = Iso15924.codeToIso15924.get(scriptCode);
				scriptToLangBuilder.put(script, langCode);
				langToScriptBuilder.put(langCode, script);
			}
			
			scriptToLang = scriptToLangBuilder.build();
			langToScript = langToScriptBuilder.build();
			
		} catch (Exception e) {
			throw new RuntimeException("Cannot initialize lang<->script data.", e);
		}
		finally {
			try {
				langReader.close();
			} catch (IOException e) {
				System.err.println("Warning: error closing resource stream for script->lang data.");
				e.printStackTrace();
			}
		}
		
	}

	private UnicodeScript() {
	}

	private static Iso15924 getIso(String id, int lineCounter) {
		Iso15924 script = Iso15924.codeToIso15924.get(id);
		if (script == null) {
			throw new RuntimeException("Could not read unicode script data: " + id + " in line " + (lineCounter-1) );
		}
		return script;
	}

	/**
	 * Parses one hex code point or an inclusive start..end pair: 00AD gives [0xAD, 0xAD] and
	 * 0041..005A gives [0x41, 0x5A]. Malformed hex throws NumberFormatException, which the
	 * initializer wraps.
	 */
	private static int[] parseRange(String range) {
		range = range.trim();
		int dotIndex = range.indexOf("..");
		int rangeStart;
		if (dotIndex == -1) {
			rangeStart = Integer.parseInt(range, 16);
		} else {
			rangeStart = Integer.parseInt(range.substring(0, dotIndex), 16);
		}
		return new int[] {rangeStart, dotIndex == -1 ? rangeStart :  Integer.parseInt(range.substring(dotIndex+2), 16)};
	}

	
	/**
	 * Get the recommended N-Gram length for a given script.
	 *
	 */
	public static int getNGramLength(Iso15924 script) {
		// Every branch overwrites the initial 4. Scripts are matched by reference: Latn gives 6,
		// Cyrl 5, Arab or Deva 4 and the Qaaa constant 3, while any other script, null included,
		// gives 2.
		int length= 4;
		if ((script == latn)) {
			length = 6;
		} else if (script == cyrl) {
			length = 5;
		} else if ((script == arab) || (script == deva)) {
			length = 4;
		} else if (script == cjk) {
			length = 3;
		} else {
			length = 2;
		}
		return length;
	}

}
