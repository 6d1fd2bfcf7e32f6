/*
 * Handles home sync broadcasts for HomeActivity. An account update refreshes the header or, when
 * no account remains, sends the user to login. A profile image update refreshes the header. A
 * remote dialog broadcast shows a dialog built from JSON carried in the intent.
 */
package com.torneza.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torneza.model.Account;

import org.json.JSONObject;

final class HomeSyncReceiver extends BroadcastReceiver {

    private HomeActivity activity;        

    HomeSyncReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The account is loaded once per broadcast, before the action is checked, even for remote
        // dialog broadcasts that never use it.
        final Account account = Account.load(activity);
        if (TextUtils.equals(action,
                "com.torneza.homesync.BROADCAST_ACCOUNT_UPDATED")) {
            // A null account after an account update means none is stored, so the home screen is
            // replaced by LoginActivity.
            if (account == null) {
                activity.startActivity(new Intent(activity,
                        LoginActivity.class));
                activity.finish();
            } else {
                activity.bindUserHeader(account);
            }                
        } else if (TextUtils.equals(action,
                "com.torneza.homesync.BROADCAST_PROFILEIMAGE_UPDATED")) {
            if (account != null) {
                activity.bindUserHeader(account);
            }                
        } else if (TextUtils.equals(action,
                "com.torneza.homesync.BROADCAST_REMOTEDIALOG")) {
            // An extra that is missing or is not valid JSON ends in the catch, and no dialog is
            // shown.
            try {
                final JSONObject json = new JSONObject(intent.getStringExtra(
                        "com.torneza.homesync.EXTRA_REMOTEDIALOG_JSON"));
                activity.showRemoteDialog(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
