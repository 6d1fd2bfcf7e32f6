/*
 * Builds feed event objects from a JSON array of server events and filters them for the running
 * device. Each event reads its fields with required or defaulted keys. It falls back to a default
 * icon URL when none is usable and records whether its package is installed locally.
 */
package com.torneza.model;

import android.content.Context;
import android.os.Build;

import com.torneza.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedEvent {
	public final String eventId;
	public final String eventType;
	public final long createdAt;
	public final String packageName;
	public final String appTitle;
	public boolean hidden;
	public final String comment;
	public final String replyTo;
	public final int replyCount;
	public final String otherUid;

	public boolean installed = false;
	private boolean checked = false;

	private String appId;
	private String replyToUsername;
	private String price;
	private int minSdk;
	public String icon;

	/**
	 * Only the keys id, event_type and created are required and throw JSONException if absent.
	 * Every other field has a default, and reply_to alone defaults to null.
	 */
	private FeedEvent(JSONObject jEvent, Context context)
			throws JSONException {
		eventId = jEvent.getString("id");
		eventType = jEvent.getString("event_type");
		createdAt = jEvent.getLong("created");
		appId = jEvent.optString("app_id", "");
		packageName = jEvent.optString("package_name", "");
		icon = jEvent.optString("icon");
		// With org.json, optString with no fallback returns an empty string for a missing key, so
		// a missing or shorter-than-five-character icon gets the default URL.
		if (icon == null || icon.length() < 5) {
			icon = AppUtils.getDefaultIconUrl(packageName, context);
		}
		appTitle = jEvent.optString("app_title", "");
		price = jEvent.optString("price", "");
		minSdk = jEvent.optInt("min_sdk", 0);
		hidden = jEvent.optBoolean("hidden", false);
		comment = jEvent.optString("comment", "");
		replyTo = jEvent.optString("reply_to", null);
		replyToUsername = jEvent.optString("reply_to_username", "");
		replyCount = jEvent.optInt("number_replies", 0);
		otherUid = jEvent.optString("other_uid", "");
	}

	/**
	 * Returns an empty list for a null array. An element that fails to parse is logged and skipped
	 * without stopping the rest.
	 */
	public static ArrayList parseList(Context context,
			JSONArray jEvents) {
		ArrayList events = new ArrayList();
		FeedEvent event;
		// The device API level is parsed once and reused for every element.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (jEvents != null) {
			for (int i = 0; i < jEvents.length(); i++) {
				try {
					event = new FeedEvent(
							jEvents.getJSONObject(i), context);
					event.installed = AppUtils.isPackageInstalled(context,
							event.packageName);
					// An event is kept when its min_sdk is at or below the device level, for
					// example 8 against a device at 10. A missing min_sdk defaults to 0 and is
					// always kept.
					if (!(event.minSdk > sdk)) {
						events.add(event);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return events;
	}
}
