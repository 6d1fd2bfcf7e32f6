/*
 * Turns one item of a server app list into an AppEntry. The title falls back to "name" when
 * "title" is absent, a default icon URL is used when the icon is missing, and friend ids and user
 * triples are collected. Entries are made only through filterAvailable. It parses each item, sets
 * installed from the package check and drops apps that need a newer SDK, or that are installed
 * when installed apps are not wanted.
 */
package com.torneza.model;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import com.torneza.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app as the server lists one (top lists, bookmarks, a user's apps, feeling lucky).
 */
public final class AppEntry {
	public String packageName;
	public String title;
	public String creator;
	public String downloads;
	public String price;
	public String icon;
	public double rating;
	public int ribbon;
	public int count;
	public boolean installed;
	public boolean selected;
	public boolean hidden;
	public boolean featured;
	public List<String> friendIds = new ArrayList<String>();
	public List<StringTriple> users = new ArrayList<StringTriple>();
	/**
	 * Read only by filterAvailable.
	 */
	private int minSdk;

	private AppEntry(JSONObject o, Context context) throws JSONException {
		// package_name is required; without it this throws and filterAvailable skips the item.
		packageName = o.getString("package_name");
		title = o.has("title") ? o.getString("title") : o.optString("name");
		creator = o.optString("creator");
		// null rather than empty when absent, unlike creator and icon.
		downloads = o.optString("downloads", null);
		price = o.optString("price", null);
		icon = o.optString("icon");
		// Values shorter than six characters count as absent, as for the widget's apps.
		if (icon.length() < 6) {
			icon = AppUtils.getDefaultIconUrl(packageName, context);
		}
		rating = o.optDouble("rating", 0);
		ribbon = o.optInt("ribbon", 0);
		count = o.optInt("count", 0);
		hidden = o.optBoolean("hidden", false);
		featured = o.optBoolean("featured", false);
		minSdk = o.optInt("min_sdk", 0);
		JSONArray friends = o.optJSONArray("friends");
		for (int i = 0; friends != null && i < friends.length(); i++) {
			friendIds.add(friends.getString(i));
		}
		JSONArray list = o.optJSONArray("users");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject user = list.getJSONObject(i);
			// Every user needs an id; one without it makes the whole app item fail to parse.
			users.add(new StringTriple(user.getString("id"), user.optString("username"),
					user.optString("picture")));
		}
	}

	/**
	 * Parses the items, marks the installed ones and leaves out apps needing a newer SDK, and the
	 * installed ones unless includeInstalled. An item that does not parse is skipped.
	 */
	public static ArrayList<AppEntry> filterAvailable(Context context, boolean includeInstalled,
			JSONArray items) {
		ArrayList<AppEntry> list = new ArrayList<AppEntry>();
		for (int i = 0; items != null && i < items.length(); i++) {
			try {
				AppEntry entry = new AppEntry(items.getJSONObject(i), context);
				entry.installed = AppUtils.isPackageInstalled(context, entry.packageName);
				// Example: min_sdk 21 on a device at SDK 19 is dropped; an absent min_sdk is 0 and
				// always passes.
				if (entry.minSdk <= Build.VERSION.SDK_INT && (includeInstalled || !entry.installed)) {
					list.add(entry);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
