/*
 * Turns a server JSON array of feed events into Event objects for this device. parseList drops
 * entries that fail to parse and entries whose min_sdk is above the device's SDK level. It also
 * records whether each event's package is installed. The constructor requires id and event_type
 * and fills every other field from optional keys with defaults.
 */
package com.torneza.model;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import com.torneza.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Event {
    
    public final static ArrayList<Event> parseList(Context context, JSONArray array) {
        final ArrayList<Event> list = new ArrayList<Event>();
        // The device SDK level is read once and compared against each event's min_sdk.
        final int sdk = Build.VERSION.SDK_INT;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Any exception from one entry is printed and that entry is skipped, so one bad
                // element does not lose the rest of the list.
                try {
                    final Event event = new Event(array.getJSONObject(i), context);
                    event.installed = AppUtils.isPackageInstalled(context, event.packageName);
                    // Keeps an event when min_sdk is at most the device level. For example,
                    // min_sdk 14 on SDK 10 is dropped, and the default min_sdk of 0 always passes.
                    if (!(event.minSdk > sdk)) {
                        list.add(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    
    private Event(final JSONObject o, final Context context) throws JSONException {
        id = o.getString("id");
        eventType = o.getString("event_type");
        // A missing "created" defaults to the current time in seconds, the same unit the server
        // uses.
        created = o.optLong("created", System.currentTimeMillis() / 1000L);
        appId = o.optString("app_id", "");
        packageName = o.optString("package_name", "");
        appTitle = o.optString("app_title", "");
        icon = o.optString("icon");
        // An empty or very short icon value, under 5 characters, is replaced by the package's
        // default icon URL.
        if (icon == null || icon.length() < 5) {
            icon = AppUtils.getDefaultIconUrl(packageName, context);
        }
        minSdk = o.optInt("min_sdk", 0);
        hidden = o.optBoolean("hidden", false);
        comment = o.optString("comment", "");
        replyTo = o.optString("reply_to", null);
        replyToUsername = o.optString("reply_to_username", "");
        replyCount = o.optInt("number_replies", 0);
        userId = o.optString("user_id", "");
        otherUid = o.optString("other_uid", "");
        username = o.optString("username", "");
        userPicture = o.optString("user_picture", null);
        adminArea = o.optString("admin_area", null);
        avatar = o.optBoolean("avatar", false);
    }
    final public String id, userId, eventType, adminArea, username, packageName, appTitle, replyTo,
    comment, userPicture, otherUid;
    public String icon;
    private String appId;
    private String replyToUsername;
    final public int replyCount;
    private int minSdk;
    private boolean hidden;
    private boolean installed = false;
    final public long created;
    public boolean avatar = false;

}
