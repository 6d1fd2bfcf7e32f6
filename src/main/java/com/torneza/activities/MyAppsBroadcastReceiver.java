/*
 * Keeps the hidden flag in MyAppsActivity's appsJson in step with app hide and unhide broadcasts,
 * then redraws the list. Each broadcast names a package. Its JSON entry is created if absent, its
 * hidden field is set to true or false, and the adapter is notified.
 */
package com.torneza.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class MyAppsBroadcastReceiver extends BroadcastReceiver {

    private MyAppsActivity activity;

    MyAppsBroadcastReceiver(MyAppsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getStringExtra(
                "com.torneza.blacklist.EXTRA_PACKAGENAME");
        // Broadcasts without an action or a package name are ignored.
        if (action != null && packageName != null) {
            try {
                JSONObject json = activity.appsJson.optJSONObject(packageName);
                // Nothing changes while the adapter is null, so a broadcast that arrives before
                // the list is set up leaves appsJson untouched.
                if (activity.adapter != null && TextUtils.equals(action,
                        "com.torneza.BROADCAST_APP_HIDDEN")) {
                    // A package with no entry yet gets a new object that holds only the hidden
                    // flag.
                    if (json == null) {
                        json = new JSONObject().put("hidden", true);
                        activity.appsJson.put(packageName, json);
                    } else {
                        json.put("hidden", true);
                    }
                    activity.adapter.notifyDataSetChanged();
                } else if (activity.adapter != null && TextUtils.equals(action,
                        "com.torneza.BROADCAST_APP_UNHIDDEN")) {
                    if (json == null) {
                        json = new JSONObject().put("hidden", false);
                        activity.appsJson.put(packageName, json);
                    } else {
                        json.put("hidden", false);
                    }
                    activity.adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
