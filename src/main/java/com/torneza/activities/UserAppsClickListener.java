/*
 * Opens the user's apps list with the profile's data, the picture margin given at construction,
 * and a ribbon drawable that reflects the kind of profile.
 */
package com.torneza.activities;

import android.view.View;

import com.torneza.R;

final class UserAppsClickListener implements View.OnClickListener {
    private final int pictureMarginTop;
    private UserActivity activity;

    UserAppsClickListener(UserActivity activity, int pictureMarginTop) {
        this.activity = activity;
        this.pictureMarginTop = pictureMarginTop;
    }
    
    public final void onClick(View v) {
        // Chosen in order avatar, self, friend; the value stays -1 when none of the three flags is
        // set.
        int ribbon = -1;

        if (this.activity.hasAvatar) {
            ribbon = R.drawable.ribbon_avatar;
        } else if (this.activity.isSelf) {
            ribbon = R.drawable.ribbon_you;
        } else if (this.activity.isFriend) {
            ribbon = R.drawable.ribbon_friend;
        }

        UserAppsActivity.start(this.activity, this.activity.userId, this.activity.username, this.activity.bio, this.activity.picture, ribbon, this.pictureMarginTop);
    }
}
