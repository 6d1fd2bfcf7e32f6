/*
 * View click handler that finishes the UserActivity it was built with, closing the profile screen.
 */
package com.torneza.activities;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private UserActivity activity;

    CloseClickListener(UserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
