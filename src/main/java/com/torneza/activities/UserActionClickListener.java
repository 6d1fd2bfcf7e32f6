/*
 * Runs the profile's main friendship action for a stored account of type 200, and shows the login
 * dialog otherwise.
 */
package com.torneza.activities;

import android.view.View;

import com.torneza.model.Account;
import com.torneza.utils.AppUtils;

final class UserActionClickListener implements View.OnClickListener {
    private UserActivity activity;

    UserActionClickListener(UserActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        Account account = Account.load(this.activity);
        if (null != account && account.getType() == 200) {
            // friendship -2 confirms a pending request, 0 sends one, 1 asks before removing the
            // friend; any other value does nothing.
            switch (this.activity.friendship) {
                case -2:
                    // A confirmation needs both the user id and a notification id; without either,
                    // the click does nothing.
                    if (this.activity.userId != null && this.activity.notificationId != null) {
                        new ConfirmFriendTask(this.activity, this.activity.userId).execute();
                    }
                    break;
                case 0:
                    // Privacy 2 blocks sending a request, and the locked-feature dialog is shown
                    // instead.
                    if (account.getPrivacy() != 2) {
                        new AddFriendTask(this.activity).execute();
                    } else {
                        AppUtils.showLockedFeatureDialog(this.activity);
                    }
                    break;
                case 1:
                    // Removal goes through a confirmation dialog rather than starting a task here.
                    this.activity.showDialog(UserActivity.DIALOG_REMOVE_FRIEND);
                    break;
            }
        } else {
            AppUtils.showLoginDialog(this.activity);
        }
    }
}
