/*
 * Turns the blob in a cursor's first column into a Bitmap.
 */
package com.torneza.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images stored as blobs.
 */
public final class CursorBitmaps {

	private CursorBitmaps() {
	}

	/**
	 * Decodes the blob in the first column of the cursor's current row; null when there is none.
	 */
	public static Bitmap fromCursor(Cursor cursor) {
		// The cursor must already sit on a row; positioning it is the caller's job.
		byte[] data = cursor == null ? null : cursor.getBlob(0);
		if (data == null) {
			return null;
		}
		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
