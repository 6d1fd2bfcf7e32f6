/*
 * Exposes the DatabaseHelper tables through content URIs. Each call turns its uri, plus any
 * selection, into a table and selection through QueryParams, then runs the matching SQLite
 * operation. Writes that change rows notify observers of the uri, and query cursors register on
 * that same uri so they learn of later changes. Query parameters on the uri add notify, groupby,
 * having and limit controls. onCreate must run before any other method, because it creates the
 * helper they all use.
 */
package com.torneza.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TorneZaProvider extends ContentProvider {
	private SQLiteOpenHelper database;

	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesList) {
		QueryParams q = new QueryParams(uri);

		SQLiteDatabase db = database.getWritableDatabase();
		// All rows go in one transaction. If any insert returns -1, the method returns 0 before
		// setTransactionSuccessful, so endTransaction rolls back every row and nothing is
		// notified.
		db.beginTransaction();
		try {
			for (ContentValues values : valuesList) {
				long id = db.insert(q.table, null, values);
				if (id < 0) {
					return 0;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyUri(uri);

		// Success reports the array length. An empty array commits nothing and still notifies.
		return valuesList.length;
	}

	// Notifies observers unless the uri carries notify=false
	private void notifyUri(Uri uri) {
		final String notify = uri.getQueryParameter("notify");
		// Any value other than "true", such as "0", also suppresses the notification.
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		QueryParams q = new QueryParams(uri, selection, selectionArgs);

		SQLiteDatabase db = database.getWritableDatabase();
		final int count = db.delete(q.table, q.selection, q.selectionArgs);
		if (count > 0) {
			notifyUri(uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		QueryParams q = new QueryParams(uri, null, null);
		// With no selection derived from the uri, the call counts as a whole table, e.g.
		// "vnd.android.cursor.dir/friends" for the friends table.
		if (TextUtils.isEmpty(q.selection)) {
			return "vnd.android.cursor.dir/" + q.table;
		}
		return "vnd.android.cursor.item/" + q.table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;

		QueryParams q = new QueryParams(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		long id = db.insert(q.table, null, values);
		// Observers are notified on the new row's uri, which is the given uri with the id
		// appended. When the insert fails (-1), null is returned and nothing is notified.
		if (id > 0) {
			newUri = ContentUris.withAppendedId(uri, id);
			notifyUri(newUri);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {
		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		QueryParams q = new QueryParams(uri, selection, selectionArgs);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(q.table);

		SQLiteDatabase db = database.getWritableDatabase();
		// groupby, having and limit come from the uri's query string, because the query signature
		// has no slots for them. Missing ones are null.
		Cursor cursor = qb.query(db, projection, q.selection,
				q.selectionArgs, uri.getQueryParameter("groupby"),
				uri.getQueryParameter("having"), sortOrder,
				uri.getQueryParameter("limit"));
		// Registering the request uri means a later notifyChange on it marks this cursor's data as
		// changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		QueryParams q = new QueryParams(uri, selection, selectionArgs);
		SQLiteDatabase db = database.getWritableDatabase();
		final int count = db.update(q.table, values, q.selection,
				q.selectionArgs);
		if (count > 0) {
			notifyUri(uri);
		}
		return count;
	}

}
