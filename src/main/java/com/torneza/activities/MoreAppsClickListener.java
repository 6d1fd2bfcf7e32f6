/*
 * Opens UserFragmentActivity for the profile shown in UserActivity and records a MoreApps event.
 * The profile fields, a ribbon drawable and the picture's top margin are passed along.
 */
package com.torneza.activities;

import android.view.View;

import com.torneza.R;

final class MoreAppsClickListener implements View.OnClickListener {

    private UserActivity activity;
    private final int pictureMarginTop;

    MoreAppsClickListener(UserActivity activity, int pictureMarginTop) {
        this.activity = activity;
        this.pictureMarginTop = pictureMarginTop;
    }

    @Override
    public final void onClick(View v) {
        // -1 is passed when no flag is set; otherwise the first true flag wins, in the order
        // hasAvatar, isSelf, isFriend.
        int ribbonResId = -1;
        if (activity.hasAvatar) {
            ribbonResId = R.drawable.ribbon_avatar;
        } else if (activity.isSelf) {
            ribbonResId = R.drawable.ribbon_you;
        } else if (activity.isFriend) {
            ribbonResId = R.drawable.ribbon_friend;
        }
        UserFragmentActivity.start(activity, activity.userId, activity.username, activity.bio, activity.picture, ribbonResId, pictureMarginTop);
        UserActivity.trackEvent("UserProfile", "MoreApps", activity.userId);
    }
}
