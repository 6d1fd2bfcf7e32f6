/*
 * Confirms logout from HomeActivity: it records the event, starts a LogoutTask and closes the
 * dialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class LogoutClickListener implements DialogInterface.OnClickListener {

    private HomeActivity activity;

    LogoutClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HomeActivity.trackEvent("Task", "Logout", "");
        new LogoutTask(activity).execute();
        // The dialog is dismissed only while the activity is not finishing.
        if (!activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
