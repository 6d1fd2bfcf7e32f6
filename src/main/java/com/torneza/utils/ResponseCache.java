/*
 * Static map guarded by the class lock, so calls from different threads run one at a time; init()
 * must run before get() or put(), which use the map without creating it, and expired entries are
 * dropped only when get() finds them.
 */
package com.torneza.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of response bodies by request URL, each kept for its own lifetime.
 */
final class ResponseCache {

	private static Map<String, ExpiringValue>	cache;

	static synchronized void init() {
		if (cache == null) {
			cache = new HashMap<String, ExpiringValue>();
		}
	}

	/**
	 * The cached body, or null when there is none or it has expired.
	 */
	static synchronized String get(String url) {
		ExpiringValue entry = cache.get(url);
		if (entry == null) {
			return null;
		}
		// An entry whose expiry lies strictly before now is removed and reported as absent.
		if (entry.expiresAt < System.currentTimeMillis()) {
			cache.remove(url);
			return null;
		}
		return entry.value;
	}

	static synchronized void put(String url, String body, long maxAgeMs) {
		cache.put(url, new ExpiringValue(body, maxAgeMs));
	}
}
