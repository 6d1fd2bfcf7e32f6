/*
 * Parses server user lists into entries and can drop duplicates across pages through a shared id
 * set. Separator rows return before any user field is read, so their id, username and picture stay
 * null. The getters expose the parsed values; picture is a public field that callers may replace.
 */
package com.torneza.model;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server lists one (friends, requests, suggestions, search results...). A separator
 * row only carries a display name and a summary.
 */
public final class UserEntry {
	private String id;
	private String username;
	private String bio;
	private int pictureMarginTop;
	private boolean avatar;
	private boolean separator;
	private String displayName;
	private String summary;
	public String picture;

	private UserEntry(JSONObject json) throws JSONException {
		separator = json.optBoolean("separator", false);
		if (separator) {
			displayName = json.optString("display_name");
			summary = json.optString("summary");
			return;
		}
		// id is the only required key. An item without it throws JSONException, and the list
		// parser drops that item.
		id = json.getString("id");
		username = json.optString("username");
		bio = json.optString("bio");
		picture = json.optString("picture");
		// Missing numeric and flag keys default to 0 and false.
		pictureMarginTop = json.optInt("picture_margin_top", 0);
		avatar = json.optBoolean("avatar", false);
	}

	public static ArrayList<UserEntry> fromJsonArray(JSONArray items) {
		// With no id set, duplicates are kept.
		return fromJsonArrayUnique(items, null);
	}

	/**
	 * Users whose id is in seenIds are left out; the ids of the others are added to it. Items that
	 * do not parse are skipped.
	 */
	public static ArrayList<UserEntry> fromJsonArrayUnique(JSONArray items, HashSet seenIds) {
		ArrayList<UserEntry> list = new ArrayList<UserEntry>();
		// items must not be null here.
		for (int i = 0; i < items.length(); i++) {
			try {
				UserEntry user = new UserEntry(items.getJSONObject(i));
				// HashSet.add returns false for an id already present, which drops the item;
				// separators always pass. Example: with seenIds holding "7", a page listing 7 and
				// 9 keeps only 9 and adds "9" to the set.
				if (seenIds != null && !user.separator && !seenIds.add(user.id)) {
					continue;
				}
				list.add(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public final String getId() {
		return id;
	}

	public final String getUsername() {
		return username;
	}

	public final String getBio() {
		return bio;
	}

	public final int getPictureMarginTop() {
		return pictureMarginTop;
	}

	public final boolean hasAvatar() {
		return avatar;
	}

	public final boolean isSeparator() {
		return separator;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getSummary() {
		return summary;
	}
}
