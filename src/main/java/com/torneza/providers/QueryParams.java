/*
 * Turns a provider URI and an optional selection into the table name and a selection limited to
 * one row id, for use in the provider's queries.
 */
package com.torneza.providers;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Table and selection taken from a provider uri: the first path segment names the table, an
 * optional second segment is a row id that is added to the selection.
 */
final class QueryParams {
	final String table;
	final String selection;
	final String[] selectionArgs;

	QueryParams(Uri uri) {
		this(uri, null, null);
	}

	QueryParams(Uri uri, String selection, String[] selectionArgs) {
		this.table = uri.getPathSegments().get(0);
		if (uri.getPathSegments().size() < 2) {
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			return;
		}
		String id = uri.getPathSegments().get(1);
		if (TextUtils.isEmpty(selection)) {
			this.selection = "_id=?";
			this.selectionArgs = new String[] { id };
		} else {
			// Example: selection "kind=?" with args {"AppEvent"} and id 5 become "(kind=?) AND
			// _id=?" with {"AppEvent", "5"}. The parentheses keep an OR inside the caller's
			// selection from binding to the id test.
			this.selection = "(" + selection + ") AND _id=?";
			// Null args give a count of 0, so the id becomes the only argument.
			int count = selectionArgs == null ? 0 : selectionArgs.length;
			this.selectionArgs = new String[count + 1];
			for (int i = 0; i < count; i++) {
				this.selectionArgs[i] = selectionArgs[i];
			}
			this.selectionArgs[count] = id;
		}
	}
}
