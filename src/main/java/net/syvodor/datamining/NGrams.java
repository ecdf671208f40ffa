/*
 * Iterates the overlapping substrings of length n across one or more character sequences, taking
 * them in the collection's iteration order. The iterator keeps a cursor into the current sequence
 * and skips any sequence shorter than n, so hasNext only reads a flag set in advance. For example,
 * n = 2 over "abcd" yields "ab", "bc" and "cd".
 */
package net.syvodor.datamining;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class NGrams<T extends CharSequence> implements Iterable<T> {

    private final int n;
    private final Collection<T> strings;

    public NGrams(int n, T string) {
        this(n, Collections.singleton(string));
    }

    public NGrams(int n, Collection<T> strings) {
        // A window of zero or negative size has no meaningful n-grams, so it is rejected up front.
        if (n < 1)
            throw new IllegalArgumentException("n < 1: " + n);
        this.n = n;
        this.strings = strings;
    }

    @Override
    public Iterator<T> iterator() {
        return new NGramIterator();
    }

    private class NGramIterator implements Iterator<T> {
        private T current;
        private int pos = 0;
        private boolean hasNext = false;
        private Iterator<T> iter;

        private NGramIterator() {
            iter = strings.iterator();
            // Looks ahead at construction, so hasNext is already correct before the first call to
            // next.
            advanceToNextString();
        }

        private void advanceToNextString() {
            hasNext = false;
            pos = 0;
            while (iter.hasNext()) {
                current = iter.next();
                // Sequences shorter than n yield nothing and are skipped; if none is left, hasNext
                // stays false.
                if (currentHasNext()) {
                    hasNext = true;
                    break;
                }
            }
        }

        private boolean currentHasNext() {
            // A window fits while at least n characters remain from pos, so length 4 with n 2
            // allows pos 0 to 2.
            return current.length() - pos >= n;
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public T next() {
            if (!hasNext) throw new NoSuchElementException("No more n-grams.");
            // The cast relies on subSequence returning the same type as T, as String does.
            T result = (T) current.subSequence(pos, pos + n);

            pos++;
            // Moving on as soon as the window runs off the end keeps hasNext accurate after every
            // call.
            if (!currentHasNext()) {
                advanceToNextString();
            }

            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("N-Gram iterators are immutable.");
        }
    }
}
