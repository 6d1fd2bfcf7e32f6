/*
 * Saves and restores a Facebook object's token and expiry in a private preference file, so a
 * session outlives the process and can be loaded by background work such as wall posting. Save
 * after sign-in, restore before making requests, and clear to forget the session.
 */
package com.torneza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token and its expiry in private preferences.
 */
public final class FacebookSessionHelper {

	private static final String	PREFS = "facebook-session";

	private FacebookSessionHelper() {
	}

	/**
	 * Stores the session of the signed-in Facebook object.
	 */
	public static void saveSession(Facebook facebook, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("access_token", facebook.getAccessToken())
				.putLong("expires_in", facebook.getAccessExpires())
				.commit();
	}

	/**
	 * Puts the stored session, if any, into the Facebook object.
	 */
	public static void restoreSession(Facebook facebook, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// With nothing stored, the token becomes null and the expiry 0, so the object then holds
		// no usable session.
		facebook.setAccessToken(prefs.getString("access_token", null));
		facebook.setAccessExpires(prefs.getLong("expires_in", 0));
	}

	public static void attach(Facebook facebook, Context context) {
		// Does exactly what restoreSession does.
		restoreSession(facebook, context);
	}

	public static void clearSession(Context context) {
		// clear removes every key in this file, token and expiry alike.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
