/*
 * Dialog button handler that dismisses its dialog without cancelling it, so no cancel listener on
 * that dialog runs.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    private UserActivity activity;

    DismissClickListener(UserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
