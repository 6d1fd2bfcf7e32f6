package com.torneza.activities;

import android.view.View;

final class UserFriendsClickListener implements View.OnClickListener {
    private final int pictureMarginTop;
    private UserActivity activity;

    UserFriendsClickListener(UserActivity activity, int pictureMarginTop) {
        this.activity = activity;
        this.pictureMarginTop = pictureMarginTop;
    }
    
    public final void onClick(View v) {
        // Opens the friends list with the whole profile state plus the picture margin this listener
        // was created with.
        UserFriendsActivity.start(this.activity, this.activity.userId, this.activity.username, this.activity.bio, this.activity.picture, this.activity.isFriend, this.activity.isSelf, this.pictureMarginTop);
    }
}
