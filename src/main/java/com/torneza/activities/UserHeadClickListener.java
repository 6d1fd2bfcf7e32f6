/*
 * Opens the profile of the user id given at construction and tracks a head click labelled with
 * UserActivity's class name and an empty value.
 */
package com.torneza.activities;

import android.view.View;

final class UserHeadClickListener implements View.OnClickListener {
    private final String userId;
    private UserActivity activity;

    UserHeadClickListener(UserActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }
    
    public final void onClick(View v) {
        UserActivity.trackEvent("HeadClick", UserActivity.class.getName(), "");
        UserActivity.openUser(this.userId, this.activity);
    }
}
