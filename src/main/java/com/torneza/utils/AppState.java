/*
 * Static access to values that several screens and services share. Location and flags live in the
 * default shared preferences under keys that start with PREFIX, written with commit, which returns
 * once the values are stored. List reload marks are held in a static set in memory, guarded by
 * that set's lock, so they last only while the process lives.
 */
package com.torneza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torneza.R;
import com.torneza.model.GeoPlace;

import java.util.HashSet;

/**
 * Static helpers for state kept between screens and services: the last location, list reload
 * marks and a few stored flags.
 */
public final class AppState {

	private static final String	PREFIX = "com.torneza.utils.";

	/**
	 * Names of lists that must reload when next shown
	 */
	private static final HashSet<String>	staleLists = new HashSet<String>();

	private AppState() {
	}

	/**
	 * The place last saved by saveLocation; never null, its fields are "" when nothing was saved.
	 */
	public static GeoPlace getGeoPlace(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing keys read as "", so on a fresh install every field of the place is "".
		return new GeoPlace(prefs.getString(PREFIX + "LATITUDE", ""), prefs.getString(PREFIX + "LONGITUDE", ""),
				prefs.getString(PREFIX + "COUNTRY_CODE", ""), prefs.getString(PREFIX + "ADMIN_AREA", ""),
				prefs.getString(PREFIX + "LOCALITY", ""));
	}

	public static void saveLocation(Context context, GeoPlace place) {
		// All five fields go in one edit, so a reader never sees the coordinates of one place
		// together with the locality of another.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREFIX + "LATITUDE", place.getLatitude())
				.putString(PREFIX + "LONGITUDE", place.getLongitude())
				.putString(PREFIX + "COUNTRY_CODE", place.getCountry())
				.putString(PREFIX + "ADMIN_AREA", place.getAdminArea())
				.putString(PREFIX + "LOCALITY", place.getLocality())
				.commit();
	}

	/**
	 * The short profile URL ShortUrlTask stored, "" before.
	 */
	public static String getShortUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFIX + "SHORT_PROFILE_URL", "");
	}

	public static boolean isTwitterAutoPostEnabled(Context context) {
		// The key comes from a string resource rather than PREFIX; an unset value reads as false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.settings_auto_post_twitter), false);
	}

	public static boolean isFacebookAutoPostEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.settings_auto_post_facebook), false);
	}

	public static boolean isOffline(Context context) {
		return !AppUtils.isNetworkConnected(context);
	}

	/**
	 * Marks the list named key (a fragment class name) to reload when next shown.
	 */
	public static void invalidateCache(Context context, String key) {
		synchronized (staleLists) {
			// Marking a key that is already marked has no further effect; one wasInvalidated call
			// clears it.
			staleLists.add(key);
		}
	}

	/**
	 * True once after invalidateCache marked the list named key.
	 */
	public static boolean wasInvalidated(Context context, String key) {
		synchronized (staleLists) {
			// remove returns true only if the key was marked, so the mark is used up: two calls
			// after one invalidateCache give true, then false.
			return staleLists.remove(key);
		}
	}

	/**
	 * Tells the friends list to reload.
	 */
	public static void notifyFriendsSyncFinished(Context context) {
		// setPackage limits delivery to this app's own receivers.
		context.sendBroadcast(new Intent("com.torneza.ACTION_REFRESH_FRIENDS").setPackage(context.getPackageName()));
	}

	public static void setBecomePublicHintShown(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PREFIX + "HINT_BECOME_PUBLIC", false).commit();
	}

	/**
	 * Whether the Facebook friends prompt was shown before (AddFBFriendsActivity records it).
	 */
	public static boolean wasFriendsPromptShown(Context context) {
		// This key has no PREFIX, unlike the others here.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alreadyShownAddFBFriends", false);
	}

	/**
	 * Stores the pager page under key + "_selected_page", where the activity reads it back.
	 */
	public static void saveSelectedPage(Context context, String key, int page) {
		// Example: key "Home" and page 2 store 2 under "Home_selected_page".
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(key + "_selected_page", page).commit();
	}
}
