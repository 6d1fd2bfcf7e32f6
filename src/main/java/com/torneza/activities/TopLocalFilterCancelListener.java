package com.torneza.activities;

import android.content.DialogInterface;

final class TopLocalFilterCancelListener implements DialogInterface.OnCancelListener {
    private TopLocalActivity activity;

    TopLocalFilterCancelListener(TopLocalActivity activity) {
        this.activity = activity;
    }
    
    public final void onCancel(DialogInterface dialog) {
        // Cancel also removes dialog 123 so it is recreated when shown again.
        this.activity.removeDialog(123);
    }
}
