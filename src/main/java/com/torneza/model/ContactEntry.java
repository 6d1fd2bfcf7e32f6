/*
 * Holds one entry of a share list, either built from server JSON by fromJsonArray or made as a
 * labelled header. Entries are sorted by username. Header rows have from -1 and no id or username.
 */
package com.torneza.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person to share with: a service user (from 0), a Facebook friend (1), a Twitter user (2), a
 * Google user (3), or a header row with a label (from -1).
 */
public final class ContactEntry implements Comparable<ContactEntry> {
	public String id;
	public String username;
	public String pictureUrl;
	public String label;
	public Bitmap avatar;
	public int from;

	public ContactEntry(String label) {
		this.label = label;
		this.from = -1;
	}

	public ContactEntry(String id, String username, int from) {
		this.id = id;
		this.username = username;
		this.from = from;
	}

	/**
	 * Parses items with id, username, from and an optional picture; an item that does not parse is
	 * skipped.
	 */
	public static ArrayList<ContactEntry> fromJsonArray(JSONArray items) {
		ArrayList<ContactEntry> list = new ArrayList<ContactEntry>();
		// A null array yields an empty list rather than an exception.
		for (int i = 0; items != null && i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				ContactEntry entry = new ContactEntry(item.getString("id"),
						item.getString("username"), item.getInt("from"));
				// The null fallback leaves pictureUrl null, not "", when "picture" is absent.
				entry.pictureUrl = item.optString("picture", null);
				list.add(entry);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * By username, ignoring case.
	 */
	@Override
	public int compareTo(ContactEntry other) {
		// Both entries need a username, and header rows built from a label have none. Example:
		// "bob" sorts before "Carol" because both are lowered first.
		return username.toLowerCase().compareTo(other.username.toLowerCase());
	}
}
