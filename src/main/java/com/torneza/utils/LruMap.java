/*
 * Size cap built on LinkedHashMap's own hooks: access order chosen in the constructor, and
 * removeEldestEntry consulted after each insertion.
 */
package com.torneza.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries, dropping the least recently used one.
 */
public class LruMap extends LinkedHashMap {

	private final int	maxSize;

	public LruMap(int maxSize) {
		// true selects access order, so get() refreshes an entry too: with maxSize 2, put a, put
		// b, get a, put c evicts b.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxSize;
	}
}
