/*
 * Opens the bookmarked app shown in a profile preview and tracks the click under the profile's
 * kind.
 */
package com.torneza.activities;

import android.view.View;

final class PreviewBookmarkClickListener implements View.OnClickListener {
    private final String appId;
    private UserActivity activity;

    PreviewBookmarkClickListener(UserActivity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }
    
    public final void onClick(View v) {
        AppActivity.openApp(this.appId, this.activity);
        // The label is picked in order avatar, then friend, then any other profile, so an avatar
        // who is also a friend counts as an avatar.
        if (this.activity.hasAvatar) {
            UserActivity.trackEvent("UserProfile", "AvatarPreviewBookmark", this.appId);
        } else if (this.activity.isFriend) {
            UserActivity.trackEvent("UserProfile", "FriendPreviewBookmark", this.appId);
        } else {
            UserActivity.trackEvent("UserProfile", "PreviewBookmark", this.appId);
        }
    }
}
