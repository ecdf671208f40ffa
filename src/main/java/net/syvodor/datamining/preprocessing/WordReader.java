/*
 * Reads a UTF-8 text file, runs it through the StringFilter and splits the result on space
 * characters only, keeping tokens at least as long as the factory's minimum word length that are
 * not stop words. Unless the factory's dropoff factor is -1, the word list is then cut to a
 * logarithmic limit. Each iteration re-reads and reprocesses the whole file and rethrows read
 * failures as a RuntimeException.
 */
package net.syvodor.datamining.preprocessing;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.syvodor.datamining.util.Collections2;

public class WordReader implements Iterable<String> {

	private final BagOfWordsFactory bowFactory;
	private final StringFilter filter;
	private final File file;
	
	public WordReader(BagOfWordsFactory bowFactory, StringFilter filter, File file) {
		this.bowFactory = bowFactory;
		this.filter = filter;
		this.file = file;		
	}
	
	public ImmutableList<String> preprocess() throws IOException {
		return tokenize(filter.filterString(Files.toString(file, Charsets.UTF_8)));
	}
	
	public ImmutableList<String> tokenize(String text)  {
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		int i = 0;
		while (true) {
			while ( i < text.length() && text.charAt(i) == ' ') {
				i++;
			}
			
			if (i >= text.length()) { break; }
			int mark = i;
			while ( i < text.length() && text.charAt(i) != ' ' ) {
				i++;
			}
			String word = text.substring(mark, i);
			if (word.length() >= bowFactory.getMinWordLength() && 												// Don't add tokens smaller than minimum length
					! bowFactory.getStopwords().contains(word)) {													// Don't add stop words
				builder.add(word);
			}			
		}
		
		ImmutableList<String> words = builder.build();
		// The limit is 100 plus the dropoff factor times the natural log of the word count beyond
		// 100. With factor 10 and 1100 words it is 100 + (int)(10 * ln 1000) = 169. For 101 words
		// or fewer the log term is 0, so the limit is 100.
		return bowFactory.getDropoffFactor() == -1 ? words 														// If dropoff is turned off just return the words
				: Collections2.take(words,
					   (int) (bowFactory.getDropoffFactor() 													// Take first 100 words + logarithmical number of words in the remaining
					   	* Math.log(Math.max(1, words.size()-100))) + 100);									
	}

	@Override
	public Iterator<String> iterator() {
		try {
			return preprocess().iterator();
		} catch (IOException e) {
			throw new RuntimeException("Could not read Bag of Words from " + file, e);
		}
	}
}
