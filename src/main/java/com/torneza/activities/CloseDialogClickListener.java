/*
 * View click handler that finishes the WebviewDialogActivity it was created for, closing that
 * whole activity rather than a single dialog.
 */
package com.torneza.activities;

import android.view.View;

final class CloseDialogClickListener implements View.OnClickListener {

    private WebviewDialogActivity activity;

    CloseDialogClickListener(WebviewDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
