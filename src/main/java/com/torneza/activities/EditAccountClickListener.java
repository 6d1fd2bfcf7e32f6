/*
 * Opens the account editor for a result when a stored account of type 200 exists; a missing
 * account or any other type gets the login dialog instead.
 */
package com.torneza.activities;

import android.content.Intent;
import android.view.View;

import com.torneza.model.Account;
import com.torneza.utils.AppUtils;

final class EditAccountClickListener implements View.OnClickListener {
    private UserActivity activity;

    EditAccountClickListener(UserActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        Account account = Account.load(this.activity);
        if (null != account && account.getType() == 200) {
            Intent intent = new Intent(this.activity, EditAccountActivity.class);
            this.activity.startActivityForResult(intent, 0);
        } else {
            AppUtils.showLoginDialog(this.activity);
        }
    }
}
