/*
 * Keeps the signed-in account as one JSON object. load reads it from default preferences once into
 * a static instance, save writes it back and makes it current, and logout clears the preferences,
 * the profile cache and stored rows. Every change to the static instance happens under the Account
 * class lock, so load, save and logout do not interleave. Getters read from the JSON with
 * defaults; setters change only the in-memory object until save is called.
 */
package com.torneza.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.torneza.model.db.FriendsContract;
import com.torneza.model.db.GenericsContract;
import com.torneza.model.db.NotificationsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account: the account JSON the server sent, stored as one string in the default
 * preferences and kept in memory once loaded.
 */
public final class Account {
	private static final String PREF_ACCOUNT = "com.torneza.model.ACCOUNT";
	/**
	 * Shared by all callers; null until the first successful load and again after logout.
	 */
	private static Account current;

	/**
	 * The application context, so keeping an Account in the static field does not hold an
	 * activity.
	 */
	private final Context context;
	private final JSONObject json;
	private String pictureSource;
	private boolean pictureChanged;

	/**
	 * @throws JSONException when the object has no id
	 */
	public Account(Context context, JSONObject json) throws JSONException {
		// Only checks that "id" exists; getId later reads it from json.
		json.getString("id");
		this.context = context.getApplicationContext();
		this.json = json;
	}

	/**
	 * @return the stored account, or null when signed out
	 */
	public static synchronized Account load(Context context) {
		// A stored string that fails to parse leaves current null, so the account counts as signed
		// out and is read again on the next call.
		if (current == null) {
			String stored = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(PREF_ACCOUNT, null);
			if (stored != null) {
				try {
					current = new Account(context, new JSONObject(stored));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return current;
	}

	/**
	 * Stores this account. replace=false merges into the stored account (nothing is stored when
	 * signed out meanwhile). Either way the stored secret is kept when this object carries none.
	 */
	public final void save(boolean replace) {
		// load is itself synchronized on Account.class, so taking this lock first lets load
		// re-enter it while the read, the secret copy and the write happen as one step.
		synchronized (Account.class) {
			Account stored = load(context);
			if (stored == null && !replace) {
				return;
			}
			try {
				// Example: the server sends the profile for the same id without "secret"; the
				// stored secret is copied in, so the saved string keeps it. When the id differs,
				// no secret is copied.
				if (stored != null && !json.has("secret") && stored.getId().equals(getId())) {
					json.put("secret", stored.getSecret());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// commit writes synchronously before current is replaced.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(PREF_ACCOUNT, json.toString()).commit();
			current = this;
		}
	}

	/**
	 * Forgets the account and the data stored for it: friends, notifications, bookmarks and the
	 * profile picture.
	 */
	public static void logout(Context context) {
		synchronized (Account.class) {
			// Only the preference work is inside the lock; the cache and database deletes below
			// run outside it.
			current = null;
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.remove(PREF_ACCOUNT)
					.remove("com.torneza.friends.FRIENDS_IDS_SHA1")
					.remove("com.torneza.utils.LAST_FRIENDS_SYNC")
					.remove("com.torneza.utils.SHORT_PROFILE_URL")
					.remove("com.torneza.activities.PROFILEIMAGE_LAST_URL")
					.remove("com.torneza.activities.PROFILEIMAGE_LAST_UPDATE").commit();
		}
		UserProfile.profileCache.clear();
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(FriendsContract.notifyUri, null, null);
		resolver.delete(NotificationsContract.notifyUri, null, null);
		// Only bookmark and profile-picture rows are removed from this table; rows of other kinds
		// stay.
		resolver.delete(GenericsContract.notifyUri, "kind=? OR kind=?",
				new String[] { Bookmarks.KIND_BOOKMARK, "ProfilePicture" });
	}

	public final String getId() {
		return json.optString("id");
	}

	public final String getSecret() {
		return json.optString("secret");
	}

	/**
	 * @return 100 for a quick (anonymous) account, 200 for a full account
	 */
	public final int getType() {
		return json.optInt("type", 0);
	}

	public final boolean isPremium() {
		return json.optBoolean("premium", false);
	}

	/**
	 * @return 0 public, 1 friends, 2 private
	 */
	public final int getPrivacy() {
		return json.optInt("privacy", 0);
	}

	public final String getUsername() {
		return json.optString("username");
	}

	public final String getBio() {
		return json.optString("bio");
	}

	public final String getPicture() {
		return json.optString("picture");
	}

	public final void setPicture(String url) {
		put("picture", url);
	}

	/**
	 * pictureSource and pictureChanged live only in memory; save does not write them.
	 */
	public final void setPictureSource(String url) {
		pictureSource = url;
	}

	public final void setPictureChanged(boolean changed) {
		pictureChanged = changed;
	}

	public final boolean hasPictureUploaded() {
		// An absent or empty value counts as no upload.
		return getPictureUploaded().length() > 0;
	}

	public final String getPictureUploaded() {
		return json.optString("picture_uploaded");
	}

	public final int getPictureMarginTop() {
		return json.optInt("picture_margin_top", 0);
	}

	public final void setPictureMarginTop(int marginTop) {
		put("picture_margin_top", marginTop);
	}

	/**
	 * @return the profile picture that home sync stored, or null
	 */
	public final Bitmap getProfileBitmap() {
		// Only the first row of kind ProfilePicture is read.
		Cursor cursor = context.getContentResolver().query(GenericsContract.notifyUri,
				new String[] { "blob1" }, "kind=?", new String[] { "ProfilePicture" }, null);
		if (cursor == null) {
			return null;
		}
		Bitmap bitmap = null;
		// No row, or a row whose blob is null, gives null.
		if (cursor.moveToFirst() && cursor.getBlob(0) != null) {
			bitmap = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length);
		}
		cursor.close();
		return bitmap;
	}

	public final int getBookmarksCount() {
		return json.optInt("number_bookmarks", 0);
	}

	public final void setBookmarksCount(int count) {
		put("number_bookmarks", count);
	}

	public final int getFriendsCount() {
		return json.optInt("number_friends", 0);
	}

	public final void setFriendsCount(int count) {
		put("number_friends", count);
	}

	public final void addFriends(int delta) {
		// Example: 10 friends and delta -1 give 9, stored only once save is called.
		setFriendsCount(getFriendsCount() + delta);
	}

	public final String getInviteContent() {
		return json.optString("invite_content");
	}

	public final String getInviteStatsDesc() {
		return json.optString("invite_stats_desc");
	}

	public final String getInviteUrl() {
		return json.optString("invite_url");
	}

	public final String getShareLink() {
		return json.optString("share_link");
	}

	public final String getTweetText() {
		return json.optString("tweet_text");
	}

	public final LinkedAccount getTwitter() {
		return linked("twitter");
	}

	public final boolean isTwitterConnected() {
		return getTwitter() != null;
	}

	public final LinkedAccount getFacebook() {
		return linked("facebook");
	}

	public final boolean isFacebookConnected() {
		return getFacebook() != null;
	}

	public final LinkedAccount getGoogle() {
		return linked("google");
	}

	private LinkedAccount linked(String key) {
		JSONObject linked = json.optJSONObject(key);
		// A key that is absent or not an object means not connected, which is what
		// isTwitterConnected and isFacebookConnected test.
		return linked == null ? null : new LinkedAccount(linked);
	}

	private void put(String key, Object value) {
		// The exception is logged and dropped, so setters never throw.
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
