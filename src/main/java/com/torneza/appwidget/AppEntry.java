/*
 * Holds one app from the widget's JSON feed; the widget reads the package-private title, package
 * name and description directly.
 */
package com.torneza.appwidget;

import android.content.Context;

import com.torneza.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppEntry {

	private String id;
	String title;
	String packageName;
	String description;
	private String icon;

	private Context context;

	public AppEntry(final JSONObject json, final Context context) throws JSONException {
		this.id = json.getString("id");
		this.title = json.getString("title");
		this.packageName = json.getString("package_name");
		this.description = json.getString("description");
		this.icon = json.optString("icon", "");
		this.context = context;
	}

	/**
	 * Checks for icon, grabs default if absent.
	 */
	public String getIconUrl() {
		// Icons shorter than six characters, such as the empty default from optString, fall back
		// to the AppUtils default URL for the package.
		return icon != null && icon.length() >= 6 ? icon : AppUtils.getDefaultIconUrl(packageName, context);
	}

}
