// Stand-in for afinal's net.tsz.afinal.core.Arrays: asList only, as MovieEngineImpl calls it.
package net.tsz.afinal.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the given elements into a new, mutable ArrayList.
 */
public class Arrays {

	private Arrays() {
	}

	/** A new, mutable list holding the given elements in order. */
	@SafeVarargs
	public static <T> List<T> asList(T... array) {
		return new ArrayList<T>(java.util.Arrays.asList(array));
	}
}
