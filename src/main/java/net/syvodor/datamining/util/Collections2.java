/*
 * Static list, comparator and number helpers that build new lists rather than changing their
 * inputs, except that take returns a subList view of its argument.
 */
package net.syvodor.datamining.util;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Collections2 {
	
	public static <T> Comparator<T> reverse(final Comparator<T> comparator) {
		return new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				return - comparator.compare(o1, o2);				
			}			
		};
	}
	
	public static <T> ImmutableList<T> sort(Collection<T> ts, @SuppressWarnings("rawtypes") Comparator c) {
		ArrayList<T> result = new ArrayList<T>(ts);
		Collections.sort(result, c);
		return ImmutableList.copyOf(result);
	}
	
	public static <T> List<T> tail(List<T> ts) {
		// The input must not be empty: a size of 0 gives a capacity of -1, which the ArrayList
		// constructor rejects.
		ArrayList<T> result = new ArrayList<T>(ts.size()-1);
		Iterator<T> iter = ts.iterator();
		iter.next();
		while (iter.hasNext()) {
			result.add(iter.next());
		}
		return result;
	}
	
	public static <T> ImmutableList<T> take(ImmutableList<T> ts, int i) {
		int toTake = Math.min(ts.size(), i); 
		// A limit larger than the list returns the whole list, while a negative limit makes
		// subList throw.
		return ts.subList(0, toTake);
	}
	
	/**
	 * An empty collection yields positive infinity, while sum below yields 0.
	 */
	public static <N extends Number> double min(Collection<N> numbers) {
		double result = Double.POSITIVE_INFINITY;
		for (N n : numbers) {
			result = Math.min(result, n.doubleValue());
		}
		return result;
	}

 	public static <N extends Number> double sum(Collection<N> numbers) {
 		double result = 0;
 		for (N n : numbers) {
 			result += n.doubleValue();
 		}
 		return result;
 	}
	
}
