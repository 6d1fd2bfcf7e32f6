/*
 * Asks the user whether to add a home screen shortcut. On creation it records a "/addShortcut"
 * page view with the analytics tracker and shows dialog 0, whose yes, no and cancel actions are
 * handled by three separate listener classes.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;

public class AddShortcutActivity extends TrackedActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/addShortcut");
        // Dialog 0 is built by onCreateDialog on first use. Any other id falls back to the
        // platform default.
        showDialog(0);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.home_shortcut_title)
                    .setMessage(R.string.home_shortcut_message)
                    .setPositiveButton(android.R.string.yes, new ShortcutConfirmListener(this))
                    .setNegativeButton(android.R.string.no, new ShortcutDeclineListener(this))
                    .setOnCancelListener(new ShortcutCancelListener(this))
                    .create();
            
        }
        return super.onCreateDialog(id);
    }
}
