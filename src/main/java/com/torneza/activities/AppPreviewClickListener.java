/*
 * Opens the previewed app from a user profile, then records an analytics event whose label depends
 * on whose profile it is.
 */
package com.torneza.activities;

import android.view.View;

final class AppPreviewClickListener implements View.OnClickListener {

    private UserActivity activity;
    private final String packageName;

    AppPreviewClickListener(UserActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final void onClick(View v) {
        AppActivity.openApp(packageName, activity);
        // Label priority is avatar, then friend, then anyone else, so a profile with both
        // hasAvatar and isFriend is counted as AvatarPreviewApp.
        if (activity.hasAvatar) {
            UserActivity.trackEvent("UserProfile", "AvatarPreviewApp", packageName);
        } else if (activity.isFriend) {
            UserActivity.trackEvent("UserProfile", "FriendPreviewApp", packageName);
        } else {
            UserActivity.trackEvent("UserProfile", "PreviewApp", packageName);
        }
    }
}
