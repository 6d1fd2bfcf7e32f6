package com.torneza.activities;

import android.view.View;

final class UserFriendsClickListener implements View.OnClickListener {
    private final int position;
    private UserActivity activity;

    UserFriendsClickListener(UserActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }
    
    public final void onClick(View v) {
        // Opens the friends list with the whole profile state plus the position this listener was
        // created with.
        UserFriendsActivity.start(this.activity, this.activity.userId, this.activity.username, this.activity.bio, this.activity.picture, this.activity.isFriend, this.activity.isSelf, this.position);
    }
}
