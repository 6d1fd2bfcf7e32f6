/*
 * Handles the "more friends" entry by opening the friends list with the profile state and the
 * picture margin given at construction, then tracking the click with the user id.
 */
package com.torneza.activities;

import android.view.View;

final class UserFriendsMoreClickListener implements View.OnClickListener {
    private final int pictureMarginTop;
    private UserActivity activity;

    UserFriendsMoreClickListener(UserActivity activity, int pictureMarginTop) {
        this.activity = activity;
        this.pictureMarginTop = pictureMarginTop;
    }
    
    public final void onClick(View v) {
        UserFriendsActivity.start(this.activity, this.activity.userId, this.activity.username, this.activity.bio, this.activity.picture, this.activity.isFriend, this.activity.isSelf, this.pictureMarginTop);
        UserActivity.trackEvent("UserProfile", "MoreFriends", this.activity.userId);
    }
}
