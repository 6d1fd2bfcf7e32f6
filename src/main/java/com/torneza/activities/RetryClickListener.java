/*
 * Dialog button handler that starts a new login attempt through LoginActivity.startLogin and then
 * dismisses the dialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

    private LoginActivity activity;

    RetryClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startLogin();
        dialog.dismiss();
    }
}
