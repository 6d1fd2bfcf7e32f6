/*
 * Confirms removing a friend: it starts a RemoveFriendTask for the profile in UserActivity, then
 * dismisses the dialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class RemoveFriendClickListener implements DialogInterface.OnClickListener {

    private UserActivity activity;

    RemoveFriendClickListener(UserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new RemoveFriendTask(activity).execute();
        dialog.dismiss();
    }
}
