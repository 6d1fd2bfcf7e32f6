package com.torneza.model;

import android.content.Context;
import android.database.Cursor;

import com.torneza.model.db.FriendsContract;
import com.torneza.utils.LruMap;

import java.util.Set;

public final class UserProfile {
	private String uid;
	private String username;
	private String pictureUrl;

	/*
	 * a map for recently used profiles
	 */
	public static LruMap profileCache = new LruMap(150);

	/**
	 * load profiles from the local database
	 * 
	 * @return a Set containing the uids of all cached profiles
	 */

	public static Set loadProfiles(Context context) {
		// No selection, so every stored row is read. The column order here fixes the indices 0 to
		// 2 used below.
		Cursor cursor = context.getContentResolver().query(
				FriendsContract.notifyUri,
				new String[] { "uid", "username", "pcitureUrl" }, null, null,
				null);
		UserProfile profile;
		while (cursor.moveToNext()) {
			profile = new UserProfile();
			profile.uid = cursor.getString(0);
			profile.username = cursor.getString(1);
			profile.pictureUrl = cursor.getString(2);
			// Keyed by uid; a repeated uid replaces the profile cached earlier.
			profileCache.put(profile.uid, profile);
		}
		cursor.close();
		// The cache's key set also includes uids cached before this load, not only the rows read
		// now.
		return profileCache.keySet();
	}

	private UserProfile() {
	}

	public final String getUid() {
		return uid;
	}

	public final String getUsername() {
		return username;
	}

	public final String getPictureUrl() {
		return pictureUrl;
	}

	public static UserProfile getCachedProfile(Context context, String uid) {
		// The context is only checked, never used. The lookup never touches the database, so an
		// uid not yet cached gives null.
		if (context == null || uid == null || uid.length() == 0) {
			return null;
		}
		// we have it in Lru cache ?
		return (UserProfile) profileCache.get(uid);
	}

}
