/*
 * Keeps downloaded images in the generics store, keyed by URL. Callers use isStale to decide
 * whether to call cacheImage, which downloads and stores in one step, and getCachedUrls to list
 * what is stored.
 */
package com.torneza.model;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torneza.model.db.GenericsContract;
import com.torneza.utils.HttpHelper;

import java.util.ArrayList;

/**
 * Downloaded images kept as generics rows of kind "WebImageStore": text1 the URL, blob1 the bytes,
 * int1 the download time.
 */
public final class WebImageCache {
	private static final String KIND = "WebImageStore";

	/**
	 * @return true when the image is not stored, or, with checkAge, was stored over a day ago
	 */
	public static boolean isStale(Context context, String url, boolean checkAge) {
		Cursor cursor = context.getContentResolver().query(GenericsContract.silentUri,
				new String[] { "int1" }, "kind=? AND text1=?", new String[] { KIND, url }, null);
		boolean stale = true;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Without checkAge any stored row counts as fresh. With it, a row stored at time T
				// turns stale once now passes T + 86,400,000 ms. Only the first matching row is
				// read.
				stale = checkAge
						&& cursor.getLong(0) + AlarmManager.INTERVAL_DAY < System.currentTimeMillis();
			}
			cursor.close();
		}
		return stale;
	}

	/**
	 * Downloads the image and stores it; nothing is stored when the download fails.
	 */
	public static void cacheImage(Context context, String url) {
		byte[] data = HttpHelper.downloadBytes(url);
		if (data == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("kind", KIND);
		values.put("text1", url);
		values.put("blob1", data);
		values.put("int1", System.currentTimeMillis());
		// The update runs first and an insert follows only when no row matched, so each URL keeps
		// one row and a refresh also renews int1. The two calls are not one transaction.
		if (context.getContentResolver().update(GenericsContract.silentUri, values,
				"kind=? AND text1=?", new String[] { KIND, url }) == 0) {
			context.getContentResolver().insert(GenericsContract.silentUri, values);
		}
	}

	/**
	 * @return the URLs of all stored images
	 */
	public static ArrayList<String> getCachedUrls(Context context) {
		ArrayList<String> urls = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(GenericsContract.silentUri,
				new String[] { "text1" }, "kind=?", new String[] { KIND }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// URLs come back in whatever order the provider returns them.
				urls.add(cursor.getString(0));
			}
			cursor.close();
		}
		return urls;
	}
}
