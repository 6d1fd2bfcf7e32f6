/*
 * Stores recent search queries for the system search UI, registering the authority with
 * DATABASE_MODE_QUERIES, which records only the query text.
 */
package com.torneza.providers;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.torneza.SuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
