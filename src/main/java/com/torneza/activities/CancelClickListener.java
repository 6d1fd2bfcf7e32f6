/*
 * Dialog button handler that cancels the dialog it belongs to, which also runs any cancel listener
 * set on that dialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener  {

    private LoginActivity activity;

    CancelClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
