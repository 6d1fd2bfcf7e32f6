/*
 * Maps tile position codes to drawables and replaces the stored tile rows in a shared generic
 * table through a content provider. Rows of kind TileInfo use int3 as a ready flag. New rows go in
 * with 0, the old ready rows are removed, and then every remaining TileInfo row is marked 1.
 */
package com.torneza.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.torneza.R;
import com.torneza.model.db.GenericsContract;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TileStore {

	/**
	 * Recognises only t0 through t5, and any other string, including null, gives -1.
	 */
	public static int tileResId(String tilePos) { 
		return ( ( TextUtils.equals(tilePos, "t0")) ? R.drawable.tile0
				: ( ( TextUtils.equals(tilePos, "t1")) ? R.drawable.tile1
						: ( ( TextUtils.equals(tilePos, "t2")) ? R.drawable.tile2
								: ( ( TextUtils.equals(tilePos, "t3")) ? R.drawable.tile3
										: ( ( TextUtils.equals(tilePos, "t4")) ? R.drawable.tile4
												: ( ( TextUtils.equals(tilePos, "t5")) ? R.drawable.tile5
														: -1 ) ) ) ) ) ); 
	}

	/**
	 * Returns false for a null context or any failure, including a null array or a tile missing
	 * position, image, title or activity. If a tile is missing one of these, nothing is inserted,
	 * because the bulk insert runs only after every tile has been read.
	 */
	public static boolean saveTiles(Context context, JSONArray jTiles) {
		boolean retval = false;
		if (context != null) {
			ContentValues cv = null;
			ContentResolver r = context.getContentResolver();
			JSONObject jTile;

			try {
				// delete not-ready
				r.delete(GenericsContract.notifyUri,
						"kind='TileInfo' AND int3=0", null);

				// add new info
				ContentValues[] cvs = new ContentValues[jTiles.length()];
				for (int i = 0; i < jTiles.length(); i++) {
					jTile = (JSONObject) jTiles.get(i);
					cv = new ContentValues();
					cv.put("kind", "TileInfo");
					cv.put("int1", Integer.valueOf(jTile.getInt("position"))); // tile
																				// position
					cv.put("int2", Integer.valueOf(
									jTile.optInt("visibility", View.GONE))); // desired
																				// visibility
																				// state
					cv.put("int3", Integer.valueOf(0)); // not yet ready
					cv.put("text3", jTile.getString("image")); // icon
					cv.put("text1", jTile.getString("title")); // text
					cv.put("text2", jTile.getString("activity")); // call name
																	// to launch
					cvs[i] = cv;
				}
				// The new rows still carry int3=0 here, so the delete below removes only the
				// previous ready set.
				r.bulkInsert(GenericsContract.notifyUri, cvs);

				// delete old
				r.delete(GenericsContract.notifyUri,
						"kind='TileInfo' AND int3=1", null);
				
				// toggle new to old
				cv = new ContentValues();
				cv.put("int3", Integer.valueOf(1));
				// Unfiltered by int3, this marks the freshly inserted rows as ready, since only
				// they remain.
				r.update(GenericsContract.notifyUri, cv,
						"kind='TileInfo'", null);

				retval = true;
			} catch (Exception ex) {
				retval = false;
				ex.printStackTrace();
			}
		}
		return retval;
	}
}
