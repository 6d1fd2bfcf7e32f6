/*
 * Holds one comment on an app, built either locally from the user's input or from a server JSON
 * object. The JSON constructor requires user_id, comment, username and created and throws
 * JSONException when any of them is missing. The other fields fall back to defaults, and the icon
 * falls back to the app's default icon URL.
 */
package com.torneza.model;

import android.content.Context;

import java.util.Date;

import com.torneza.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Comment {
    public Comment(String comment, String userId, String userPicture, String name, String packageName, String replyTo) {
        // A locally built comment has no server id yet, so it gets the same "UNKNOWN_ID"
        // placeholder the JSON constructor uses. Both timestamps are the current time and the
        // reply count is 0.
        id = "UNKNOWN_ID";
        this.comment = comment;
        this.userId = userId;
        this.userPicture = userPicture;
        this.username = name;
        this.created = new Date();
        this.updated = new Date();
        this.replyCount = 0;
        this.appTitle = null;
        this.packageName = packageName;
        this.icon = null;
        this.replyTo = replyTo;
    }

    public Comment(Context context, JSONObject o) throws JSONException {
        userId = o.getString("user_id"); // required
        comment = o.getString("comment"); // required
        username = o.getString("username"); // required
        // The server sends seconds and Date takes milliseconds. For example, 1700000000 becomes
        // 1700000000000 ms.
        created = new Date(o.getLong("created") * 1000L); // required
        // A missing "updated" field becomes 0, which is the 1970 epoch.
        updated = new Date(o.optLong("updated", 0L) * 1000L);
        userPicture = o.optString("user_picture");
        id = o.optString("id", "UNKNOWN_ID");
        replyCount = o.optInt("number_replies", 0);
        packageName = o.optString("package_name", ""); 
        appTitle = o.optString("app_title", "");
        icon = o.optString("icon");
        // An icon field that is absent comes back as an empty string from optString. Any value
        // shorter than 6 characters is replaced by the default icon URL for the package.
        if (icon == null || icon.length() < 6) {
            icon = AppUtils.getDefaultIconUrl(packageName, context);
        }
        replyTo = o.optString(REPLY_TO, null);
    }
    
    public final String userId;
    public final String username;
    public final String comment;
    public final String userPicture;
    public final Date created;
    public final Date updated;
    public final String id;
    public final int replyCount;
    private String packageName;
    public final String appTitle;
    public String icon;
    public final String replyTo;
    private static final String REPLY_TO = "reply_to";
}
