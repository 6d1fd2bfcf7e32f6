/*
 * Starts a message to the shown user when a stored account of type 200 exists; without such an
 * account it shows the login dialog.
 */
package com.torneza.activities;

import android.view.View;

import com.torneza.model.Account;
import com.torneza.utils.AppUtils;

final class MessageClickListener implements View.OnClickListener {
    private UserActivity activity;

    MessageClickListener(UserActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        Account account = Account.load(this.activity);
        if (null != account && account.getType() == 200) {
            // While userId or username is still null, the click is ignored without any feedback.
            if (this.activity.userId != null && this.activity.username != null) {
                MessageActivity.startMessage(this.activity, this.activity.userId, this.activity.username, this.activity.picture);
            }
        } else {
            AppUtils.showLoginDialog(this.activity);
        }
    }
}
